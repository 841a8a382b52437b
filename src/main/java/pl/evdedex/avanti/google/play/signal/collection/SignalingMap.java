/*
 * Declares map queries plus the add and remove signals, with no put or remove methods of its own.
 * SignalingHashMap implements it, and its signal payloads are lists of values.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.evdedex.avanti.google.play.signal.Signal;

public interface SignalingMap<K, V> {
    public boolean containsKey(Object key);

    public boolean containsValue(Object value);

    public int size();

    public boolean isEmpty();

    public V get(Object key);

    public Set<K> keySet();

    public Collection<V> values();

    public Signal<List<V>> getAddSignal();

    public Signal<List<V>> getRemoveSignal();

    public Map<K, V> clone();
}
