/*
 * Dagger binding that supplies SignalingArrayList instances by calling its no-argument
 * constructor. It requests no dependencies, and the false flag passed to the Binding constructor
 * marks it as not a singleton.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation that produces instances of
 * {@link SignalingArrayList}.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
  public SignalingArrayList$$InjectAdapter() {
    super("pl.evdedex.avanti.google.play.signal.collection.SignalingArrayList<E>", "members/pl.evdedex.avanti.google.play.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    // Each call builds a new list. Its signal fields come from the statically injected factory, so
    // that injection must already have run.
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }
}
