/*
 * Fills the ThreadUtils field of an existing JsApiMediator. attach looks the binding up through
 * the Linker, getDependencies reports it as a members dependency, and injectMembers copies its
 * value in, so attach must run first.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.avanti.google.play.utils.concurrent.ThreadUtils;

public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator>
    implements MembersInjector<JsApiMediator> {

  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // The null provide key makes this members-only: the graph can inject into a mediator but never
    // construct one. false marks it as not a singleton.
    super(null, "members/pl.evdedex.avanti.google.play.jsapi.JsApiMediator", false, JsApiMediator.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }
}
