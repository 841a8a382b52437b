/*
 * Prepares each operation on the calling thread: adds it to the signaling list of current
 * operations, marks it on its owner, and queues it on the background executor. That thread later
 * runs it, drops it from the list, dispatches its removed signal and clears it from its owner.
 */
package pl.evdedex.avanti.google.play.library.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.signal.collection.SignalingArrayList;
import pl.evdedex.avanti.google.play.signal.collection.SignalingList;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Runs operations on the background executor and keeps the list of those that run.
 */
@Singleton
public class OperationManager {
	private final BackgroundExecutor _executor;
	private final SignalingArrayList<Operation<?>> _currentOperations = new SignalingArrayList<Operation<?>>();

	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_executor = executor;
	}

	/**
	 * Injects the operation through the application graph, then starts it. Its owner knows it as
	 * its current state-changing operation until it has been removed.
	 */
	public void execute(final Operation<?> operation) {
		// Injection comes before postConstruct, because postConstruct may read injected fields.
		// LibraryUpdate sets its owner from its injected model there.
		MainApplication.getApplication().getApplicationGraph().inject(operation);
		operation.postConstruct();
		synchronized (_currentOperations) {
			_currentOperations.add(operation);
		}
		// Follows postConstruct, since the owner it updates may only be set there.
		setOwnerOperation(operation, operation);

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				operation.run();
				// Additions and removals happen on different threads, so both lock the list.
				synchronized (_currentOperations) {
					_currentOperations.remove(operation);
				}
				operation.dispatchRemoved();
				setOwnerOperation(operation, null);
			}
		});
	}

	public SignalingList<Operation<?>> getCurrentOperations() {
		return _currentOperations;
	}

	/**
	 * Operations that change no state, and owners other than LibraryModel or Folio, leave every
	 * owner untouched.
	 */
	private static void setOwnerOperation(Operation<?> operation, Operation<?> current) {
		if (!operation.isStateChanging()) {
			return;
		}
		Object owner = operation.getOwner();
		if (owner instanceof LibraryModel) {
			((LibraryModel) owner).setCurrentStateChangingOperation(current);
		} else if (owner instanceof Folio) {
			((Folio) owner).setCurrentStateChangingOperation(current);
		}
	}
}
