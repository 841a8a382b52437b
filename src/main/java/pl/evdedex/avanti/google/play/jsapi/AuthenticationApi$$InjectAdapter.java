/*
 * Supplies AuthenticationApi instances to the Dagger graph. attach resolves the
 * AuthenticationProvider binding and the JsApiService members binding, and get constructs the
 * object with the provider before applying member injection. attach has to run first, because get
 * and injectMembers dereference both fields.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.auth.AuthenticationProvider;

/**
 * A binding for {@code AuthenticationApi}'s constructor.
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
    implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // true makes the binding a singleton, in line with the @Singleton on AuthenticationApi, so one
    // instance is shared through the graph.
    super("pl.evdedex.avanti.google.play.jsapi.AuthenticationApi", "members/pl.evdedex.avanti.google.play.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.evdedex.avanti.google.play.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.avanti.google.play.jsapi.JsApiService", AuthenticationApi.class, /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    // Only inherited members are injected here; AuthenticationApi's own dependency arrives through
    // the constructor.
    supertype.injectMembers(object);
  }
}
