/*
 * Dagger binding that creates a new SignalingHashMap on each get through its no-argument
 * constructor. It has no dependencies of its own, but the map's signal fields need
 * SignalingHashMap's static factory injected first.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation that produces instances of
 * {@link SignalingHashMap}.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
  public SignalingHashMap$$InjectAdapter() {
    super("pl.evdedex.avanti.google.play.signal.collection.SignalingHashMap<K, V>", "members/pl.evdedex.avanti.google.play.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }
}
