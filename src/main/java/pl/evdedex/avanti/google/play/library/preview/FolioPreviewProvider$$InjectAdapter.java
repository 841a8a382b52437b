/*
 * Builds FolioPreviewProvider instances for a Dagger object graph. attach resolves the three
 * constructor dependencies by their fully qualified type keys, getDependencies reports them for
 * graph validation, and get constructs the provider from them, so attach must run before get.
 */
package pl.evdedex.avanti.google.play.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name with a members/
    // prefix; true marks the binding as a singleton.
    super("pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider", "members/pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    // Argument order must match the constructor: dependency factory, signal factory, executor.
    return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
  }

}
