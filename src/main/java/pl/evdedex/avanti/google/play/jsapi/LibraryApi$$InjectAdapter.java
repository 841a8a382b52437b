/*
 * Lets the graph build and inject LibraryApi. attach resolves the LibraryModel binding and the
 * FolioApiService members binding; get passes the model to the constructor, and injectMembers then
 * fills the fields FolioApiService declares.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.library.model.LibraryModel;

public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi>
    implements MembersInjector<LibraryApi>, Provider<LibraryApi> {

  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // Has both a provide key and a members key. true marks the binding as a singleton, matching
    // @Singleton on the class, so every requester shares one instance.
    super("pl.evdedex.avanti.google.play.jsapi.LibraryApi", "members/pl.evdedex.avanti.google.play.jsapi.LibraryApi", true, LibraryApi.class);
  }

  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.avanti.google.play.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/pl.evdedex.avanti.google.play.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }
}
