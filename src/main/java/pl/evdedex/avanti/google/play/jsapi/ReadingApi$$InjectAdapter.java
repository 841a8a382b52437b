/*
 * Lets the graph build and inject ReadingApi. attach resolves FolioViewModel and the
 * FolioApiService members binding; get constructs the service with the view model and then runs
 * injectMembers, which fills only the fields FolioApiService declares.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.folioview.model.FolioViewModel;

public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi>
    implements MembersInjector<ReadingApi>, Provider<ReadingApi> {

  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // true marks a singleton binding, matching @Singleton on ReadingApi, so all requesters share
    // the instance built by the first get.
    super("pl.evdedex.avanti.google.play.jsapi.ReadingApi", "members/pl.evdedex.avanti.google.play.jsapi.ReadingApi", true, ReadingApi.class);
  }

  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.avanti.google.play.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/pl.evdedex.avanti.google.play.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override public ReadingApi get() {
    // Constructor injection comes first and member injection second, so FolioApiService's fields
    // are not yet set inside the constructor.
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }
}
