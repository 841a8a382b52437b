/*
 * Supplies AnalyticsApi instances to the Dagger object graph. attach looks up the TrackerService
 * binding and the JsApiService members binding, getDependencies reports both for graph checks, and
 * get builds the object with the tracker and then runs member injection. attach must run before
 * get or injectMembers, because both binding fields start out null.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.analytics.TrackerService;

/**
 * A binding for {@code AnalyticsApi}'s constructor.
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
    implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The provide key and the "members/" key name the same class, and true marks the binding as a
    // singleton, matching the @Singleton on AnalyticsApi.
    super("pl.evdedex.avanti.google.play.jsapi.AnalyticsApi", "members/pl.evdedex.avanti.google.play.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.avanti.google.play.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.avanti.google.play.jsapi.JsApiService", AnalyticsApi.class, /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }
}
