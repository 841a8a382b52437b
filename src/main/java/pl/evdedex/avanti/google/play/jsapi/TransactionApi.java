/*
 * Serves the page's transactionService calls, each giving a method and a folio id in its data. The
 * folio is looked up in the library model. Downloads and archives go to the operation manager, and
 * viewing opens the reading activity with the folio's id.
 */
package pl.evdedex.avanti.google.play.jsapi;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.folioview.FolioViewActivity;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.operation.FolioArchive;
import pl.evdedex.avanti.google.play.library.operation.FolioDownload;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.utils.AlertUtils;

/**
 * Downloads, archives and opens folios for the page, by folio id.
 */
@Singleton
class TransactionApi extends JsApiService {
	private final LibraryModel _libraryModel;
	private final OperationManager _operationManager;
	private final AlertUtils _alertUtils;
	private final Context _context;

	@Inject
	TransactionApi(LibraryModel libraryModel, OperationManager operationManager, AlertUtils alertUtils, Context context) {
		_context = context;
		_libraryModel = libraryModel;
		_operationManager = operationManager;
		_alertUtils = alertUtils;
	}

	@Override
	public String getName() {
		return "transactionService";
	}

	@Override
	protected JSONObject getInitJson() {
		return getPathJson();
	}

	@Override
	protected void call(JsApiAction jsApiAction) {
		try {
			String method = jsApiAction.data.getString("method");
			// An id that is not in the library yields null, which is answered below with a warning
			// and nothing else.
			final Folio folio = _libraryModel.getFolios().get(jsApiAction.data.getString("folioId"));
			if (folio == null) {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "No folio %s for %s", jsApiAction.data.getString("folioId"), method);
			} else if (method.equals("download")) {
				// The download is queued only inside the runnable, which runs once the
				// metered-connection warning lets it proceed.
				_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
					@Override
					public void run() {
						_operationManager.execute(new FolioDownload(folio));
					}
				}, null);
			} else if (method.equals("archive")) {
				_operationManager.execute(new FolioArchive(folio));
			} else if (method.equals("view") && folio.isViewable()) {
				// FLAG_ACTIVITY_NEW_TASK is needed because the injected context need not be an
				// Activity, and Android requires the flag when starting an activity from any other
				// context.
				_context.startActivity(new Intent(_context, FolioViewActivity.class)
						.putExtra(FolioViewActivity.EXTRA_FOLIO_ID, folio.getId())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch (JSONException e) {
			// Reached when data lacks method or folioId, e.g. {"method": "view"} with no id.
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
}
