/*
 * Builds FolioPreviewProviderDependencyFactory for a Dagger object graph in two stages. get calls
 * the six-argument constructor with dependencies resolved in attach, then injectMembers assigns
 * the field-injected _helper. attach must run before get or injectMembers, since all seven
 * bindings start null. Constructor dependencies and the field dependency go into separate sets in
 * getDependencies.
 */
package pl.evdedex.avanti.google.play.library.preview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.distribution.DistributionService;
import pl.evdedex.avanti.google.play.image.BitmapFactory;
import pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.avanti.google.play.utils.factories.StreamFactory;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<FileUtils> parameter_fileUtils;
  private Binding<BitmapFactory> parameter_bitmapFactory;
  private Binding<StreamFactory> parameter_streamFactory;
  private Binding<DistributionService> parameter_distributionService;
  /**
   * Field binding rather than a constructor parameter; it is filled in by injectMembers, not
   * passed to the constructor.
   */
  private Binding<ApplicationOpenHelper> field__helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    super("pl.evdedex.avanti.google.play.library.preview.FolioPreviewProviderDependencyFactory", "members/pl.evdedex.avanti.google.play.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    parameter_fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    parameter_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_streamFactory = (Binding<StreamFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_distributionService = (Binding<DistributionService>) linker.requestBinding("pl.evdedex.avanti.google.play.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    field__helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_executor);
    getBindings.add(parameter_fileUtils);
    getBindings.add(parameter_bitmapFactory);
    getBindings.add(parameter_streamFactory);
    getBindings.add(parameter_distributionService);
    // The helper goes into the members-injection set because it is assigned after construction
    // rather than passed as an argument.
    injectMembersBindings.add(field__helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // Argument order must match the constructor signature: signal factory, executor, file utils,
    // bitmap factory, stream factory, distribution service.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(parameter_signalFactory.get(), parameter_executor.get(), parameter_fileUtils.get(), parameter_bitmapFactory.get(), parameter_streamFactory.get(), parameter_distributionService.get());
    // Field injection runs only after construction returns, so _helper is still null inside the
    // constructor and code there cannot use it.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // As the MembersInjector method, this can also inject the helper into an instance that was
    // built elsewhere.
    object._helper = field__helper.get();
  }

}
