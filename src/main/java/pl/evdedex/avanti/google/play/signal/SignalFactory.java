/*
 * Creates signals whose dispatch method lives only on the concrete type, so the creator keeps the
 * SignalImpl to fire it and can hand others the Signal view, which has no dispatch.
 */
package pl.evdedex.avanti.google.play.signal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

	@Inject
	public SignalFactory() {
	}

	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}

	/**
	 * Handlers may add or remove handlers while a dispatch runs; that dispatch still calls the
	 * handlers it started with.
	 */
	public static class SignalImpl<T> implements Signal<T> {
		private final Set<Handler<T>> _handlers = new CopyOnWriteArraySet<Handler<T>>();
		/**
		 * Marks which of the registered handlers are one-shot; a handler is only called through
		 * _handlers, never from this set.
		 */
		private final Set<Handler<T>> _onceHandlers = ConcurrentHashMap.newKeySet();

		@Override
		public void add(Handler<T> handler) {
			_handlers.add(handler);
		}

		@Override
		public void addOnce(Handler<T> handler) {
			// The once mark is set before the handler is added, so no dispatch sees the handler
			// without its mark.
			_onceHandlers.add(handler);
			_handlers.add(handler);
		}

		@Override
		public void remove(Handler<T> handler) {
			_handlers.remove(handler);
			_onceHandlers.remove(handler);
		}

		public void dispatch(T value) {
			for (Handler<T> handler : _handlers) {
				// The mark and the handler are dropped before the call, so a one-shot handler that
				// throws is still gone; the exception leaves the loop and later handlers miss that
				// value.
				if (_onceHandlers.remove(handler)) {
					_handlers.remove(handler);
				}
				handler.onDispatch(value);
			}
		}
	}
}
