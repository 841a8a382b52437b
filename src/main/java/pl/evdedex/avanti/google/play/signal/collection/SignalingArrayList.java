/*
 * An ArrayList that reports content changes through signals. The add methods send a list of the
 * added elements on the add signal, and clear and the remove methods send the removed elements on
 * the remove signal. Each signal is dispatched only after the backing list has changed, so
 * listeners see the new contents. Each instance takes its three signals from the static factory
 * while its fields initialise, so that factory must be injected before the first list is built.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.signal.SignalFactory.SignalImpl;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * Runs once per instance during construction. If the static factory is still null,
     * construction fails here.
     */
    protected final SignalImpl<List<E>> _addSignal = SignalingArrayList._signalFactory.createSignal();
    protected final SignalImpl<List<E>> _removeSignal = SignalingArrayList._signalFactory.createSignal();
    protected final SignalImpl<List<E>> _reorderSignal = SignalingArrayList._signalFactory.createSignal();

    @Override
    public boolean add(E object) {
        boolean result = false;

        // ArrayList.add always returns true, so this path always sends a one-element list.
        if (super.add(object)) {
            result = true;
            List<E> objectList = new ArrayList<E>();
            objectList.add(object);
            _addSignal.dispatch(objectList);
        }

        return result;
    }

    @Override
    public void add(int index, E object) {
        // An out-of-range index throws here, before any signal is dispatched.
        super.add(index, object);
        List<E> objectList = new ArrayList<E>();
        objectList.add(object);
        _addSignal.dispatch(objectList);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = false;

        // super.addAll returns false for an empty collection, so no empty signal is sent. The
        // payload is a copy, so later changes to the caller's collection do not reach listeners.
        if (super.addAll(collection)) {
            result = true;
            _addSignal.dispatch(new ArrayList<E>(collection));
        }

        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean result = false;

        if (super.addAll(index, collection)) {
            result = true;
            _addSignal.dispatch(new ArrayList<E>(collection));
        }

        return result;
    }

    @Override
    public void clear() {
        // Clearing an empty list sends nothing. The clone is taken before clearing so the payload
        // holds the old elements; for example, [a, b] is cleared and then [a, b] is signalled.
        if (!isEmpty()) {
            List<E> objectList = (List<E>) clone();
            super.clear();
            _removeSignal.dispatch(objectList);
        }
    }

    @Override
    public E remove(int index) {
        List<E> objectList = new ArrayList<E>();
        // An invalid index throws here, before the payload is built or sent.
        E object = super.remove(index);

        objectList.add(object);
        _removeSignal.dispatch(objectList);

        return object;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = false;

        // Only the first equal element is removed. The payload carries the argument, which may be
        // a different object that merely equals the stored one.
        if (super.remove(object)) {
            result = true;
            @SuppressWarnings("unchecked")
            List<E> objectList = new ArrayList<E>();
            objectList.add((E) object);
            _removeSignal.dispatch(objectList);
        }

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = false;
        // The signal carries the elements that were removed, each as often as it stood here.
        List<E> objectList = new ArrayList<E>(this);

        if (super.removeAll(collection)) {
            result = true;
            // The snapshot minus the survivors is what went. For example, [a, b, a, c] with
            // removeAll([a]) leaves [b, c], and the snapshot minus [b, c] gives [a, a].
            objectList.removeAll(this);
            _removeSignal.dispatch(objectList);
        }

        return result;
    }

    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }
}
