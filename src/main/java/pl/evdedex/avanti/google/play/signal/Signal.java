/*
 * Listener contract for a typed event: handlers register for one call or until removed, and each
 * dispatch passes them one value.
 */
package pl.evdedex.avanti.google.play.signal;

/**
 * A typed event that handlers can listen to.
 */
public interface Signal<T> {

	public interface Handler<T> {
		public void onDispatch(T value);
	}

	public void add(Handler<T> handler);

	/**
	 * The handler is removed before it is called, so it runs at most once.
	 */
	public void addOnce(Handler<T> handler);

	public void remove(Handler<T> handler);
}
