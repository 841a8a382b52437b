/*
 * Exposes the library's folio collection to pages as libraryService. On first activation it
 * creates handlers for the model's add and remove signals, registers them, and attaches per-folio
 * signals to every folio already present; the init payload lists all folios under folioMap. Later
 * additions and removals become add and remove updates on libraryService.folioMap, and a single
 * folio's changes go to its folioMap entry keyed by id.
 */
package pl.evdedex.avanti.google.play.jsapi;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.collection.SignalingMap;

@Singleton
public class LibraryApi extends FolioApiService {
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	private LibraryModel _libraryModel = null;

	
	@Override
	public String getName() {
		return "libraryService";
	}


	@Inject
	LibraryApi(LibraryModel libraryModel) {
		this._libraryModel = libraryModel;
	}


	@Override
	public JSONObject onActivate() {
		// init must come first: it creates the handler objects registered below, which are null
		// until then.
		init();
		
		SignalingMap<String, Folio> folios = _libraryModel.getFolios();
		// With no folio map at activation, no handlers are registered and only the init payload is
		// returned.
		if (folios != null) {
			folios.getAddSignal().add(_folioAddedHandler);
			folios.getRemoveSignal().add(_folioRemovedHandler);

			for(Folio folio : folios.values())
				addFolioSignals(folio);

		}
		return super.onActivate();
	}


	@Override
	protected JSONObject getInitJson() {
		// Builds {"path":"libraryService","update":{"folioMap":[...]}}; on a JSONException it
		// returns null, which the mediator leaves out of _initialize.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("path", getName());
			
			JSONObject update = new JSONObject();
			JSONArray folioMap = new JSONArray();
			
			// Iterates what clone() returns rather than the live map.
			Map<String,Folio> folios = _libraryModel.getFolios() == null ? null : _libraryModel.getFolios().clone();
			if (folios != null)
				for(Folio folio : folios.values())
					folioMap.put(getFolioJson(folio));
			
			update.put("folioMap", folioMap);			
			jsonObject.put("update", update);

		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			jsonObject = null;
		}
		return jsonObject;
	}	
	

	@Override
	protected void init() {
		super.init();
		
		_folioAddedHandler = new Signal.Handler<List<Folio>>() {
			@Override
			public void onDispatch(List<Folio> folios) {
				LibraryApi.this.onFolioAdded(folios);
			}
		};

		_folioRemovedHandler = new Signal.Handler<List<Folio>>() {
			@Override
			public void onDispatch(List<Folio> folios) {
				LibraryApi.this.onFolioRemoved(folios);
			}
		};
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject jsonUpdate, Folio folio) throws JSONException {
		JSONObject mergedJson = new JSONObject();
		mergedJson.put("update", jsonUpdate);
		// For example, folio id abc goes to libraryService.folioMap['abc'], wrapped as
		// {"update":...}.
		sendUpdate(mergedJson, "folioMap['" + folio.getId() + "']");		
	}
	
	private void sendFolioMapUpdate(JSONObject mapUpdate) throws JSONException {
		sendUpdate(mapUpdate, "folioMap");		
	}
	
	/**
	 * Attaches each new folio's signals before reporting it, then sends one {"add":[...]} update
	 * for the whole list; an exception partway leaves earlier folios attached but unreported.
	 */
	private void onFolioAdded(List<Folio> folios) {
		try {
			JSONObject jsonUpdate = new JSONObject();
			JSONArray addArray = new JSONArray();
			for(Folio folio : folios) {
				addFolioSignals(folio);
				addArray.put(getFolioJson(folio));
			}
			jsonUpdate.put("add", addArray);
			sendFolioMapUpdate(jsonUpdate);
		}
		catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	private void onFolioRemoved(List<Folio> folios) {
		try {
			JSONObject jsonUpdate = new JSONObject();
			JSONArray removeArray = new JSONArray();
			// Sends ids rather than folio JSON, as {"remove":[...]}.
			for(Folio folio : folios) {
				removeFolioSignals(folio);
				removeArray.put(folio.getId());
			}
			jsonUpdate.put("remove", removeArray);
			sendFolioMapUpdate(jsonUpdate);
		}
		catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
}
