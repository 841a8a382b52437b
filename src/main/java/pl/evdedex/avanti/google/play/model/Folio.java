/*
 * Models one publication as an ORMLite row plus in-memory state: the operation in progress and a
 * change signal. updateWith and setInstalled change fields under the object's lock and dispatch
 * outside it, so listeners never run while that lock is held. persist and unpersist hand the folio
 * to the injected PersistenceManager. The injected statics must be set before any instance is
 * built, as every Folio creates its signal from _signalFactory in a field initializer.
 */
package pl.evdedex.avanti.google.play.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.avanti.google.play.library.operation.Operation;
import pl.evdedex.avanti.google.play.model.vo.FolioDescriptor;
import pl.evdedex.avanti.google.play.persistence.PersistenceManager;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * A publication of the library. Its changes are dispatched as one list of property changes per
 * update. The static fields are injected at start, before the first folio is built.
 */
@DatabaseTable
public class Folio {

	@Inject
	static SignalFactory _signalFactory;
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Primary key of the table, and the value that preview descriptors and the disk cache match
	 * folios by.
	 */
	@DatabaseField(id = true)
	protected String id;
	@DatabaseField
	protected String productId;
	@DatabaseField
	protected String magazineTitle;
	@DatabaseField
	protected String folioNumber;
	@DatabaseField
	protected Date date;
	@DatabaseField
	protected boolean isFree;
	@DatabaseField
	protected boolean isStage;
	@DatabaseField
	protected String price;
	@DatabaseField
	protected int currentServerVersion;
	/** -1 while the folio is not installed. */
	@DatabaseField
	protected int installedVersion = -1;
	/**
	 * Stored as serialized bytes.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	protected File localRoot;
	@DatabaseField
	protected String entitlementType;
	@DatabaseField
	protected String subscriberId;
	@DatabaseField
	protected String subscriberType;

	/**
	 * Not persisted; volatile so readers on any thread see the current operation.
	 */
	private volatile Operation<?> _currentStateChangingOperation;
	/**
	 * Runs at construction, including through the database constructor, so _signalFactory must
	 * already be injected.
	 */
	private final SignalFactory.SignalImpl<List<PropertyChange<Folio>>> _changedSignal = _signalFactory.createSignal();

	/**
	 * For the database: do not remove.
	 */
	Folio() {
	}

	public Folio(String id) {
		this.id = id;
	}

	/**
	 * Applies the descriptor's non-null values and dispatches what changed. Returns true if
	 * anything did.
	 */
	public boolean updateWith(Object key, FolioDescriptor descriptor) {
		// Changes are gathered under the lock and dispatched after it is released.
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		synchronized (this) {
			productId = change(changes, "productId", productId, descriptor.productId);
			magazineTitle = change(changes, "magazineTitle", magazineTitle, descriptor.magazineTitle);
			folioNumber = change(changes, "folioNumber", folioNumber, descriptor.folioNumber);
			date = change(changes, "date", date, descriptor.date);
			// Boolean and Integer values are boxed for change and unboxed on return; a null
			// descriptor value leaves the primitive as it is.
			isFree = change(changes, "isFree", isFree, descriptor.isFree);
			isStage = change(changes, "isStage", isStage, descriptor.isStage);
			price = change(changes, "price", price, descriptor.price);
			currentServerVersion = change(changes, "currentServerVersion", currentServerVersion, descriptor.version);
			entitlementType = change(changes, "entitlementType", entitlementType, descriptor.entitlementType);
			subscriberId = change(changes, "subscriberId", subscriberId, descriptor.subscriberId);
			subscriberType = change(changes, "subscriberType", subscriberType, descriptor.subscriberType);
		}
		return dispatch(changes);
	}

	private static <T> T change(List<PropertyChange<Folio>> changes, String name, T oldValue, T newValue) {
		// Example: price 1.99 with a descriptor price of 1.99 keeps the value and records nothing;
		// a null descriptor value keeps the old value even when it differs.
		if (newValue == null || newValue.equals(oldValue)) {
			return oldValue;
		}
		changes.add(new PropertyChange<Folio>(name));
		return newValue;
	}

	/**
	 * Returns whether anything changed; an empty list is never dispatched.
	 */
	private boolean dispatch(List<PropertyChange<Folio>> changes) {
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
		return !changes.isEmpty();
	}

	/**
	 * Marks the folio installed in the given folder, or not installed for null.
	 */
	public void setInstalled(Object key, File root) {
		synchronized (this) {
			localRoot = root;
			// The installed version is the server version at install time; a null root resets it
			// to -1.
			installedVersion = root == null ? -1 : currentServerVersion;
		}
		// Dispatched even when nothing changed, for example when a folio that is not installed is
		// marked not installed again.
		dispatch(Collections.singletonList(new PropertyChange<Folio>("isInstalled")));
	}

	public void persist() throws SQLException {
		_persistenceManager.persist(this);
	}

	public void unpersist() throws SQLException {
		_persistenceManager.unpersist(this);
	}

	public Signal<List<PropertyChange<Folio>>> getChangedSignal() {
		return _changedSignal;
	}

	public Operation<?> getCurrentStateChangingOperation() {
		return _currentStateChangingOperation;
	}

	public void setCurrentStateChangingOperation(Operation<?> operation) {
		// Compared by reference; setting the same operation again dispatches nothing.
		if (_currentStateChangingOperation != operation) {
			_currentStateChangingOperation = operation;
			dispatch(Collections.singletonList(new PropertyChange<Folio>("currentStateChangingOperation")));
		}
	}

	public boolean isInstalled() {
		// Any version of 0 or more counts as installed.
		return installedVersion > -1;
	}

	public boolean isViewable() {
		return isInstalled();
	}

	public boolean isDownloading() {
		// True only while the current operation is a BaseFolioDownload or a subclass of it.
		return _currentStateChangingOperation instanceof BaseFolioDownload;
	}

	public File getLocalRoot() {
		return localRoot;
	}

	public String getId() {
		return id;
	}

	public String getProductId() {
		return productId;
	}

	public String getMagazineTitle() {
		return magazineTitle;
	}

	public String getFolioNumber() {
		return folioNumber;
	}

	public Date getDate() {
		return date;
	}

	public boolean isFree() {
		return isFree;
	}

	public boolean isStage() {
		return isStage;
	}

	public String getPrice() {
		return price;
	}

	public String getEntitlementType() {
		return entitlementType;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public String getSubscriberType() {
		return subscriberType;
	}
}
