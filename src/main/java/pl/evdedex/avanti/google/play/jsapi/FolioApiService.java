/*
 * Keeps the page informed about folios. getFolioJson builds a folio's JSON, and addFolioSignals
 * hooks a listener to the folio. After that, each change to the folio sends its full JSON again
 * through sendFolioUpdate, and a running download sends byte counts. One listener is kept per
 * folio in a map: init unhooks them all, and removeFolioSignals unhooks one.
 */
package pl.evdedex.avanti.google.play.jsapi;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.library.operation.FolioDownload;
import pl.evdedex.avanti.google.play.library.operation.FolioDownloadProgress;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.PropertyChange;
import pl.evdedex.avanti.google.play.signal.Signal;

/**
 * A service that sends folios to the page: each folio's JSON, then its changes and its download
 * progress through sendFolioUpdate. A null folio is sent as null.
 */
public abstract class FolioApiService extends JsApiService {
	/**
	 * A concurrent map, so init can remove entries while iterating the key set without a
	 * ConcurrentModificationException.
	 */
	private final Map<Folio, FolioListener> _folioListeners = new ConcurrentHashMap<Folio, FolioListener>();

	/**
	 * Drops the listeners of an earlier activation.
	 */
	protected void init() {
		for (Folio folio : _folioListeners.keySet()) {
			removeFolioSignals(folio);
		}
	}

	protected abstract void sendFolioUpdate(JSONObject jsonUpdate, Folio folio) throws JSONException;

	protected void addFolioSignals(Folio folio) {
		// Registers at most one listener per folio. Null folios and folios already registered are
		// ignored, so repeated calls do not duplicate updates.
		if (folio != null && !_folioListeners.containsKey(folio)) {
			FolioListener listener = new FolioListener(folio);
			_folioListeners.put(folio, listener);
			folio.getChangedSignal().add(listener._changeHandler);
		}
	}

	protected void removeFolioSignals(Folio folio) {
		// Removing a null or unregistered folio does nothing.
		FolioListener listener = folio == null ? null : _folioListeners.remove(folio);
		if (listener != null) {
			folio.getChangedSignal().remove(listener._changeHandler);
		}
	}

	protected Object getFolioJson(Folio folio) throws JSONException {
		// Returns JSONObject.NULL rather than null, so a caller that puts the result into a
		// JSONObject writes a JSON null instead of dropping the key.
		if (folio == null) {
			return JSONObject.NULL;
		}
		JSONObject json = new JSONObject();
		json.put("id", folio.getId());
		json.put("productId", folio.getProductId());
		json.put("title", folio.getMagazineTitle());
		json.put("folioNumber", folio.getFolioNumber());
		// The date is written as year-month-day with US digits. When there is no date, put
		// receives null and org.json drops the key, so the page gets no date field.
		json.put("date", folio.getDate() == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(folio.getDate()));
		json.put("isFree", folio.isFree());
		json.put("price", folio.getPrice());
		json.put("entitlementType", folio.getEntitlementType());
		json.put("isInstalled", folio.isInstalled());
		json.put("isViewable", folio.isViewable());
		json.put("isDownloading", folio.isDownloading());
		return json;
	}

	/**
	 * Sends a folio's changes, and the progress of each download it starts.
	 */
	private class FolioListener {
		private final Folio _folio;

		private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes) {
				// Each change checks whether the folio's current state-changing operation is a
				// download. If so, the progress handler is hooked to the download that
				// OperationManager published on the folio.
				if (_folio.getCurrentStateChangingOperation() instanceof FolioDownload) {
					((FolioDownload) _folio.getCurrentStateChangingOperation()).getProgressSignal().add(_progressHandler);
				}
				try {
					// The cast holds because only non-null folios get listeners, and for those
					// getFolioJson returns a JSONObject.
					sendFolioUpdate((JSONObject) getFolioJson(_folio), _folio);
				} catch (JSONException e) {
					// JSON errors are logged and the update is skipped, so the handler never
					// throws back into the signal.
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};

		private final Signal.Handler<FolioDownloadProgress> _progressHandler = new Signal.Handler<FolioDownloadProgress>() {
			@Override
			public void onDispatch(FolioDownloadProgress progress) {
				try {
					// A partial update with only the byte counts, sent on every progress dispatch
					// of the download.
					JSONObject update = new JSONObject();
					update.put("bytesDownloaded", progress.getBytesDownloaded());
					update.put("totalBytes", progress.getTotalBytes());
					sendFolioUpdate(update, _folio);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};

		FolioListener(Folio folio) {
			_folio = folio;
		}
	}
}
