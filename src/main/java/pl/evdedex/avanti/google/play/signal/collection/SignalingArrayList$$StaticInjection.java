/*
 * Fills SignalingArrayList's static signal factory from the Dagger graph. attach resolves the
 * SignalFactory binding through the linker, and inject later copies that binding's value into the
 * static field. So attach must run before inject, and both must run before any list is
 * constructed.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * A {@code dagger.internal.StaticInjection} implementation that injects the static fields of
 * {@link SignalingArrayList} annotated with @{@code javax.inject.Inject}.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  public SignalingArrayList$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.signal.SignalFactory", SignalingArrayList.class);
  }

  @Override
  public void inject() {
    // This overwrites the one shared static field, so every list created afterwards draws its
    // three signals from this factory.
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
