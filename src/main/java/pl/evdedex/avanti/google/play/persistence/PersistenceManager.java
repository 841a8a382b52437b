/*
 * Stores and loads model objects through the DAO that the injected open helper gives for each
 * class, fetched anew on every call. The DAO is chosen from the object's runtime class, so an
 * instance of a subclass goes through its own class's DAO and not its declared type's.
 */
package pl.evdedex.avanti.google.play.persistence;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Saves, deletes and reads the persisted classes through the database helper.
 */
@Singleton
public class PersistenceManager {
	private final ApplicationOpenHelper _helper;

	@Inject
	public PersistenceManager(ApplicationOpenHelper helper) {
		_helper = helper;
	}

	public <T> List<T> loadAll(Class<T> type) throws SQLException {
		return getDao(type).queryForAll();
	}

	@SuppressWarnings("unchecked")
	public <T> void persist(T object) throws SQLException {
		// createOrUpdate inserts the row when its id is new and updates the stored row otherwise.
		getDao((Class<T>) object.getClass()).createOrUpdate(object);
	}

	@SuppressWarnings("unchecked")
	public <T> void unpersist(T object) throws SQLException {
		getDao((Class<T>) object.getClass()).delete(object);
	}

	private <T> Dao<T, ?> getDao(Class<T> type) throws SQLException {
		return _helper.getDao(type);
	}
}
