/*
 * OperationManager injects an operation, calls postConstruct, then calls run on its executor. run
 * invokes doWork, records any throwable and dispatches the work-done signal, after which the
 * manager dispatches the removed signal. Subclasses check isCancelled to stop early and pass _key
 * to the model setters they call.
 */
package pl.evdedex.avanti.google.play.library.operation;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * Work that OperationManager runs in the background. A state-changing operation is its owner's
 * current state-changing operation while it runs. T is the type of its progress.
 */
public abstract class Operation<T> {

	/**
	 * Static, so it must be injected before any operation is constructed, because the signal
	 * fields below call it in their initializers.
	 */
	@Inject
	static SignalFactory _signalFactory;

	/**
	 * Handed to the model methods that change state.
	 */
	protected final Object _key = new Object();

	private final boolean _isStateChanging;
	private Object _owner;
	private volatile boolean _cancelled = false;
	private volatile Throwable _throwable;
	private final SignalFactory.SignalImpl<Operation<T>> _workDoneSignal = _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Operation<T>> _removedSignal = _signalFactory.createSignal();

	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}

	/**
	 * Runs after the operation has been injected, before it is started.
	 */
	public void postConstruct() {
	}

	protected abstract void doWork() throws Throwable;

	/**
	 * Runs the work; what it throws is kept. Dispatches the work-done signal either way.
	 */
	void run() {
		// Failures never reach the executor. Listeners learn of them from getThrowable after the
		// work-done signal.
		try {
			doWork();
		} catch (Throwable throwable) {
			_throwable = throwable;
		}
		_workDoneSignal.dispatch(this);
	}

	void dispatchRemoved() {
		_removedSignal.dispatch(this);
	}

	/**
	 * Only sets a flag. The work stops at the next point where doWork checks isCancelled.
	 */
	public void cancel() {
		_cancelled = true;
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}

	public void setOwner(Object owner) {
		_owner = owner;
	}

	public Object getOwner() {
		return _owner;
	}

	/**
	 * Null while the work has not failed.
	 */
	public Throwable getThrowable() {
		return _throwable;
	}

	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}
}
