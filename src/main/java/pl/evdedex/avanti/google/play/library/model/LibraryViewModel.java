/*
 * Keeps a filtered, sorted list of library folios for display, and dispatches a changed signal
 * whenever that list differs from the previous one. Handlers trigger each rebuild by queuing
 * updateDisplayableFoliosAsync on the background executor. They fire when a library update or
 * sign-out finishes without error, and when a folio download or archive operation is removed.
 * updateDisplayableFolios copies the model's folios, drops those that fail the visibility rules or
 * the text filter, sorts the rest with _folioComparator and swaps the list in. setFilterConstraint
 * only stores the filter, and the list changes at the next rebuild.
 */
package pl.evdedex.avanti.google.play.library.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.library.operation.FolioArchive;
import pl.evdedex.avanti.google.play.library.operation.FolioDownload;
import pl.evdedex.avanti.google.play.library.operation.FolioDownloadProgress;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.library.operation.Operation;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.library.operation.SignOut;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.PropertyChange;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.RenditionUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Main View model of the library.
 * 
 */
@Singleton
public class LibraryViewModel {

	@Inject
	LibraryModel _libraryModel;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	RenditionUtils _renditionUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	OperationManager _operationManager;

	/**
	 * Stays null until the first rebuild, so getDisplayableFolios returns null before then. The
	 * first rebuild always replaces it and dispatches, even when the new list is empty, because an
	 * ArrayList never equals null.
	 */
	private List<Folio> _displayableFolios = null;
	/**
	 * Read and written only through the synchronized accessors.
	 */
	private String _filterConstraint = null;

	private final SignalFactory.SignalImpl<Void> _changedSignal;

	/**
	 * Handler of the library model. Mainly listens if any library updates were
	 * finished to update the folio list.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				// Only the operation the model currently holds is looked at. addOnce detaches the
				// done handler after its first dispatch, so each update or sign-out triggers at
				// most one rebuild.
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					Operation operation = _libraryModel.getCurrentStateChangingOperation();
					if ((operation instanceof LibraryUpdate) || (operation instanceof SignOut)) {
						operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
					}
				}
			}
		}
	};

	/**
	 * Handler that listens if any library updates were finished.
	 */
	private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			// A failed update or sign-out leaves the list as it is.
			if (operation.getThrowable() == null) {
				updateDisplayableFoliosAsync();
			}
		}
	};

	/**
	 * Registered on the removed signal of FolioDownload operations. Rebuilds
	 * the list, as a download can make its folio viewable.
	 * 
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			updateDisplayableFoliosAsync();
		}
	};

	/**
	 * Registered on the removed signal of FolioArchive operations. Rebuilds
	 * the list, as an archive leaves its folio no longer viewable.
	 */
	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			updateDisplayableFoliosAsync();
		}
	};

	/**
	 * This handler listens on every OperationAdd event of the current
	 * operations in OperationManager. For the added Operation, if it is
	 * instanceOf FolioDownload or FolioArchive, it assigns a handler to its
	 * removed signal.
	 */
	private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {

		@Override
		public void onDispatch(List<Operation<?>> list) {
			// Only the first element is inspected, and an empty list would throw
			// IndexOutOfBoundsException here.
			Operation<?> operation = list.get(0);
			if (operation != null) {
				// add, unlike addOnce, keeps the handler on the removed signal. Any other
				// operation type is ignored.
				if (operation instanceof FolioDownload) {
					((FolioDownload) operation).getRemovedSignal().add(_folioDownloadDoneHandler);
				} else if (operation instanceof FolioArchive) {
					((FolioArchive) operation).getRemovedSignal().add(_folioArchiveDoneHandler);

				}
			}
		}
	};

	/***
	 * Default folio comparator for Displayable folios
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
		@Override
		public int compare(Folio a, Folio b) {
			// Orders by newest date first, then by title, then by folio number, with titles and
			// numbers compared case-insensitively in ascending order. Stage folios come before
			// non-stage ones. At each level a null value sorts before a non-null one. A later date
			// for a makes compareTo positive, and the negation turns that into a negative result,
			// so a sorts ahead.
			int result;
			Date aDate = a.getDate();
			Date bDate = b.getDate();
			if (aDate == null && bDate == null) {
				result = 0;
			} else if (aDate == null) {
				result = -1;
			} else if (bDate == null) {
				result = 1;
			} else {
				// reverse order
				result = -aDate.compareTo(bDate);
			}
			
			if (result == 0) {
				String aTitle = a.getMagazineTitle();
				String bTitle = b.getMagazineTitle();
				if (aTitle == null && bTitle == null) {
					result = 0;
				} else if (aTitle == null) {
					result = -1;
				} else if (bTitle == null) {
					result = 1;
				} else {
					result = aTitle.compareToIgnoreCase(bTitle);
				}
				
				if (result == 0) {
					String aFolioNo = a.getFolioNumber();
					String bFolioNo = b.getFolioNumber();
					if (aFolioNo == null && bFolioNo == null) {
						result = 0;
					} else if (aFolioNo == null) {
						result = -1;
					} else if (bFolioNo == null) {
						result = 1;
					} else {
						result = aFolioNo.compareToIgnoreCase(bFolioNo);
					}
				}
					
				if (result == 0) {
					// Boolean comparison puts false before true, so swapping b and a sends stage
					// folios first. For example, with a staged and b not, false compared with true
					// gives -1 and a leads.
					result = Boolean.valueOf(b.isStage()).compareTo(a.isStage());
				}
			}
			
			return result;
		}

	};

	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
		// Field injection must happen here, because _operationManager is used just below, before
		// any injection the framework does after construction.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// add handler for every operation added to the current operations in
		// OperationManager
		_operationManager.getCurrentOperations().getAddSignal()
				.add(_operationAddedHandler);

		_changedSignal = signalFactory.createSignal();
		// The handler is registered on the constructor argument, while the handlers read the
		// injected _libraryModel. Both come from the same LibraryModel binding.
		libraryModel.getChangedSignal().add(_changeHandler);
	}

	public SignalFactory.SignalImpl<Void> getChangedSignal() {
		return _changedSignal;
	}

	public void updateDisplayableFoliosAsync() {
		// Each call queues a separate full rebuild, and calls are not merged.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				updateDisplayableFolios();
			}
		});
	}

	public void updateDisplayableFolios() {
		// Read once through the synchronized getter, so the whole pass uses one filter value even
		// if setFilterConstraint runs meanwhile.
		CharSequence folioFilterConstraint = getFilterConstraint();
		// Copying into a new list lets the iterator remove entries without touching the model's
		// map.
		List<Folio> newDisplayableFolios = new ArrayList<Folio>(_libraryModel.getFolios().values());
		for (Iterator<Folio> folioIterator = newDisplayableFolios.iterator(); folioIterator.hasNext();) {
			Folio folio = folioIterator.next();
			
			// In this mode a folio stays only if it is free or viewable and matches the filter.
			// The entitlement, price and pending-operation checks below are skipped.
			if (_settingsService.isAdobeContentViewer()) {
				if ((folio.isFree() || folio.isViewable()) && folioMatchesConstraint(folio, folioFilterConstraint)) {
					continue;
				} else {
					folioIterator.remove();
					continue;
				}
			}
			
			// A folio stays if any of these holds and it also matches the filter. So a priced
			// folio not yet bought still shows, and so does one with an operation in progress.
			if (folio.isViewable()
					|| (folio.getCurrentStateChangingOperation() != null)
					|| folio.isFree()
					|| (!Strings.isNullOrEmpty(folio.getEntitlementType()))
					|| (!Strings.isNullOrEmpty(folio.getPrice()))) {
				if (folioMatchesConstraint(folio, folioFilterConstraint)) {
					continue;
				}
			}
			folioIterator.remove();
		}
		Collections.sort(newDisplayableFolios, _folioComparator);
		// List.equals compares element by element, so listeners are notified only when membership
		// or order actually changes.
		if (!newDisplayableFolios.equals(_displayableFolios)) {
			_displayableFolios = newDisplayableFolios;
			_changedSignal.dispatch(null);
		}
	}

	public List<Folio> getDisplayableFolios() {
		return _displayableFolios;
	}

	private boolean folioMatchesConstraint(final Folio folio, CharSequence folioFilterConstraint) {
		boolean folioMatchesConstraint = true;
		// A null or empty filter matches every folio.
		if ((folioFilterConstraint != null) && (folioFilterConstraint.length() != 0)) {
			String filterString = folioFilterConstraint.toString().toUpperCase();
			// Does a case-insensitive substring test over title, folio number and product id,
			// skipping null fields. For example, filter "ab" becomes "AB" and matches the title
			// "Lab", since "LAB" contains it.
			folioMatchesConstraint = ((folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(filterString))
					|| (folio.getFolioNumber() != null &&  folio.getFolioNumber().toUpperCase().contains(filterString)) 
					|| (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(filterString)));
		}
		return folioMatchesConstraint;
	}

	public synchronized void setFilterConstraint(String folioFilterConstraint) {
		// Does not rebuild the list. Call updateDisplayableFolios or its async form to apply the
		// new filter.
		_filterConstraint = folioFilterConstraint;
	}

	public synchronized String getFilterConstraint() {
		return _filterConstraint;
	}
}
