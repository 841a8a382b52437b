package pl.evdedex.avanti.google.play.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * A {@code javax.inject.Provider} implementation that produces instances for constructor
 * injections annotated with @{@code javax.inject.Inject}.
 *
 * The type has a default constructor that allows for injection of instances of this type without
 * needing to explicitly expose this type to the injector.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // true marks this as a singleton, so one service, and therefore one callback registration,
    // exists per graph.
    super("pl.evdedex.avanti.google.play.utils.ActivityLifecycleService", "members/pl.evdedex.avanti.google.play.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Both bindings are constructor arguments, so they are listed in getBindings.
    app = (Binding<MainApplication>) linker.requestBinding("pl.evdedex.avanti.google.play.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Builds the service from its two resolved dependencies; the constructor registers the
    // lifecycle listener.
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }
}
