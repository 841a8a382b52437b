/*
 * Exposes the folio the view model marks as current to pages as readingService. On first
 * activation it attaches folio signals to the current folio and listens for changes of the current
 * folio. Each change moves the folio signals from the old folio to the new one and resends the
 * whole current folio. Updates from the current folio's own signals go to
 * readingService.currentFolio.
 */
package pl.evdedex.avanti.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.folioview.model.FolioViewModel;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.signal.ChangeSignalMessage;
import pl.evdedex.avanti.google.play.signal.Signal;

@Singleton
public class ReadingApi extends FolioApiService {
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
	private FolioViewModel _folioViewModel;
	

	@Inject
    public ReadingApi(FolioViewModel folioViewModel) {
		_folioViewModel = folioViewModel;
    }

	@Override
	public String getName() {
		return "readingService";
	}

	/**
	 * Returns null on a JSONException, which leaves this service out of _initialize.
	 */
	@Override
	protected JSONObject getInitJson() {
		JSONObject jsonObject;
		try {
			jsonObject = getFolioUpdateJson(getCurrentFolio());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			jsonObject = null;
		}
		return jsonObject;
	}
	
	@Override
	public JSONObject onActivate() {
		// init creates _currentFolioChanged, so it must come before the registration below.
		init();
		addFolioSignals(getCurrentFolio());
		_folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
		return super.onActivate();
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject jsonUpdate, Folio folio) throws JSONException {
		// The folio argument is not used: every folio update targets readingService.currentFolio.
		JSONObject mergedJson = new JSONObject();
		mergedJson.put("update", jsonUpdate);
		sendUpdate(mergedJson, "currentFolio");
	}
	
	@Override
	protected void init() {
		super.init();
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {

			@Override
			public void onDispatch(ChangeSignalMessage<Folio> message) {
				ReadingApi.this.onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
			}
		};
	}

	private Folio getCurrentFolio()  {
		return _folioViewModel.getCurrentFolio();
	}
  
	private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
		removeFolioSignals(oldFolio);
		// A change to no folio only detaches the old folio's signals and sends nothing, so pages
		// keep the last folio they received.
		if(newFolio != null)
		{ 
			addFolioSignals(newFolio);
			try {
				// Sent to the bare service name; sendJsonUpdate overwrites the path in the payload
				// with that same name.
				sendUpdate(getFolioUpdateJson(newFolio));
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}
	
	/**
	 * Builds {"path":"readingService","update":{"currentFolio":...}}, the shape used both at init
	 * and on each change.
	 */
	private JSONObject getFolioUpdateJson(Folio folio)  throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("path", getName());
		
		JSONObject update = new JSONObject();
		update.put("currentFolio", getFolioJson(folio));			
		jsonObject.put("update", update);
		return jsonObject;
	}
}
