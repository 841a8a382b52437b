/*
 * Lets the injection framework build and fill a LibraryViewModel as one shared instance. attach
 * looks up every binding by its type key, and getDependencies reports them in two groups. get
 * calls the two-argument constructor with the signal factory and the library model, then
 * injectMembers sets the five package-visible fields. Constructor arguments and fields are tracked
 * apart, so LibraryModel is requested twice: once as a constructor argument and once for the
 * _libraryModel field. attach must run before get or injectMembers, because both read the bindings
 * it stores.
 */
package pl.evdedex.avanti.google.play.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.RenditionUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {

  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> signalFactoryParameter;
  private Binding<LibraryModel> libraryModelParameter;

  public LibraryViewModel$$InjectAdapter() {
    // The first key lets other classes ask for a LibraryViewModel, and the members key serves
    // field-only injection. true marks the binding as a singleton, which matches the class's
    // @Singleton annotation.
    super("pl.evdedex.avanti.google.play.library.model.LibraryViewModel", "members/pl.evdedex.avanti.google.play.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactoryParameter = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.signal.SignalFactory", LibraryViewModel.class);
    libraryModelParameter = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.avanti.google.play.library.model.LibraryModel", LibraryViewModel.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.avanti.google.play.library.model.LibraryModel", LibraryViewModel.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.RenditionUtils", LibraryViewModel.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.avanti.google.play.configuration.SettingsService", LibraryViewModel.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("pl.evdedex.avanti.google.play.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go with the bindings get needs, and field bindings go with those
    // injectMembers needs.
    getBindings.add(signalFactoryParameter);
    getBindings.add(libraryModelParameter);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_operationManager);
  }

  @Override
  public LibraryViewModel get() {
    // Fields are filled only after the constructor returns. The constructor reads
    // _operationManager itself, so it performs its own injection first, and this call then sets
    // the same fields again.
    LibraryViewModel result = new LibraryViewModel(signalFactoryParameter.get(), libraryModelParameter.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._renditionUtils = _renditionUtils.get();
    object._settingsService = _settingsService.get();
    object._operationManager = _operationManager.get();
  }

}
