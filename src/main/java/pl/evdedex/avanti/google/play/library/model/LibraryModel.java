/*
 * Keeps the library's folios in a signaling map keyed by folio id, loaded from the database once
 * at construction. LibraryUpdate changes the set through addFolios and removeFolios, and persist
 * saves every folio. OperationManager sets the current state-changing operation, and each change
 * to it goes out on the changed signal.
 */
package pl.evdedex.avanti.google.play.library.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.library.operation.Operation;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.PropertyChange;
import pl.evdedex.avanti.google.play.persistence.PersistenceManager;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.signal.collection.SignalingHashMap;

/**
 * The folios of the library, keyed by id, as the database holds them when the model is created.
 */
@Singleton
public class LibraryModel {
	private final PersistenceManager _persistenceManager;
	private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
	private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
	/**
	 * Volatile because a background thread writes it when an operation finishes, and other threads
	 * read it.
	 */
	private volatile Operation<?> _currentStateChangingOperation;

	@Inject
	public LibraryModel(PersistenceManager persistenceManager, SignalFactory signalFactory) {
		_persistenceManager = persistenceManager;
		_changedSignal = signalFactory.createSignal();

		try {
			// Loaded rows are gathered first and handed to the signaling map in one putAll. A
			// later row with the same id replaces an earlier one.
			Map<String, Folio> folios = new HashMap<String, Folio>();
			for (Folio folio : _persistenceManager.loadAll(Folio.class)) {
				folios.put(folio.getId(), folio);
			}
			_folios.putAll(folios);
		} catch (SQLException e) {
			// A read failure makes construction fail, so no model exists with an unread library.
			throw new IllegalStateException("The library cannot be read.", e);
		}
	}

	public SignalingHashMap<String, Folio> getFolios() {
		return _folios;
	}

	public synchronized void addFolios(Object key, List<Folio> folios) {
		Map<String, Folio> added = new HashMap<String, Folio>();
		// Folios are keyed by id, so a folio whose id is already present replaces the stored one.
		for (Folio folio : folios) {
			added.put(folio.getId(), folio);
		}
		_folios.putAll(added);
	}

	public synchronized void removeFolios(Object key, List<Folio> folios) {
		List<String> ids = new ArrayList<String>();
		for (Folio folio : folios) {
			ids.add(folio.getId());
		}
		_folios.removeAll(ids);
	}

	/**
	 * Saves every folio of the model.
	 */
	public void persist() throws SQLException {
		// Iterates a copied list of the values rather than the map itself.
		for (Folio folio : new ArrayList<Folio>(_folios.values())) {
			folio.persist();
		}
	}

	public Operation<?> getCurrentStateChangingOperation() {
		return _currentStateChangingOperation;
	}

	public void setCurrentStateChangingOperation(Operation<?> operation) {
		// The field is set before the dispatch, so handlers see the new value. Null means no
		// operation is running.
		_currentStateChangingOperation = operation;
		_changedSignal.dispatch(Collections.singletonList(new PropertyChange<LibraryModel>("currentStateChangingOperation")));
	}

	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
		return _changedSignal;
	}
}
