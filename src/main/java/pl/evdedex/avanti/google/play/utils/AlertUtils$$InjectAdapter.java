/*
 * Dagger binding for AlertUtils that builds it with the no-argument constructor and then fills its
 * three injected fields. attach must run first to resolve the PreferencesService, NetworkUtils and
 * ThreadUtils bindings. get then constructs the object and calls injectMembers, which copies each
 * binding's value into the package-visible fields. The true flag marks the binding as a singleton.
 */
package pl.evdedex.avanti.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.utils.concurrent.ThreadUtils;

/**
 * A {@code javax.inject.Provider} implementation that produces instances of {@link AlertUtils}
 * and injects its fields annotated with @{@code javax.inject.Inject}.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    super("pl.evdedex.avanti.google.play.utils.AlertUtils", "members/pl.evdedex.avanti.google.play.utils.AlertUtils", true, AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed as member injections, not constructor arguments, because the constructor
    // takes none and the values are set on fields afterwards.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    // Fields are filled before the instance is returned, so callers of get never see them null.
    injectMembers(result);
    return result;
  }

  /**
   * This can also be called on its own for an existing AlertUtils, and it then overwrites all
   * three fields.
   */
  @Override
  public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
