package pl.evdedex.avanti.google.play.signal.collection;

import java.util.List;

import pl.evdedex.avanti.google.play.signal.Signal;

/**
 * An interface for a list that dispatches signals when its contents change.
 */
public interface SignalingList<E> extends Iterable<E> {

    /**
     * Get the size of the list.
     *
     * @return Size of the list.
     */
    public int size();

    /**
     * Get the element of the list at the given index.
     *
     * @param index Index of data element we want.
     *
     * @return Element at index.
     */
    public E get(int index);

    /**
     * Get all of the elements of the list in the target array.
     *
     * Get all of the elements of the list in an array of a specific
     * type makes it easier to iterate using simple Java.
     *
     * @param array Array into which to get the data elements.
     */
    public <T> T[] toArray(T[] array);

    /**
     * The signal for elements that are added.
     */
    public Signal<List<E>> getAddSignal();

    /**
     * The signal for elements that are removed.
     */
    public Signal<List<E>> getRemoveSignal();

    /**
     * The signal for elements that are reordered.
     */
    public Signal<List<E>> getReorderSignal();
}
