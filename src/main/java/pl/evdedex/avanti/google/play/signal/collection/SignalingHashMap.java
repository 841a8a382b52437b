/*
 * A HashMap that reports value changes through signals. put, putAll, remove, removeAll and clear
 * send the affected values as a list on the add or remove signal, after the map has changed.
 * Payloads carry values only, never keys. Each map takes its two signals from the static factory
 * at construction, so that factory must be injected first.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.signal.SignalFactory.SignalImpl;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalImpl<List<V>> _addSignal = SignalingHashMap._signalFactory.createSignal();
    protected final SignalImpl<List<V>> _removeSignal = SignalingHashMap._signalFactory.createSignal();

    @Override
    public void clear() {
        // Values are copied before clearing so the payload survives the clear. An already empty
        // map sends nothing.
        List<V> objectList = new ArrayList<V>(values());
        super.clear();

        if (!objectList.isEmpty()) {
            _removeSignal.dispatch(objectList);
        }
    }

    @Override
    public V put(K key, V object) {
        // The add signal fires on every call, including when an existing value is replaced. The
        // replaced value is only returned.
        V result = super.put(key, object);

        List<V> objectList = new ArrayList<V>();
        objectList.add(object);
        _addSignal.dispatch(objectList);

        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Don't add them one by one... this will fire too many 'add' signals.
        Set<? extends Map.Entry<? extends K, ? extends V>> entries = map.entrySet();
        for (Map.Entry<? extends K, ? extends V> entry : entries) {
            // super.put bypasses this class's put, so no per-entry signal fires. A single signal
            // carrying all of the argument's values follows the loop.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V object = super.remove(key);

        // A key that was absent, or that mapped to null, yields null, and then nothing is sent.
        if (object != null) {
            List<V> objects = new ArrayList<V>();
            objects.add(object);
            _removeSignal.dispatch(objects);
        }

        return object;
    }

    public void removeAll(List<? extends K> keys) {
        // Don't remove them one by one... this will fire too many 'remove' signals.
        List<V> objects = new ArrayList<V>();
        // Keys that are absent or map to null contribute nothing. For example, removing [k1, k9]
        // when only k1 exists sends a one-element list, and removing only absent keys sends
        // nothing.
        for (K key : keys) {
            V object = super.remove(key);
            if (object != null) {
                objects.add(object);
            }
        }

        if (!objects.isEmpty()) {
            _removeSignal.dispatch(objects);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Map<K, V> clone() {
        // Returns a plain HashMap copy without signals, so changes to the copy notify no one.
        return new HashMap<K,V>(this);
    }
}
