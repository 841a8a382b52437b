package pl.evdedex.avanti.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;

/**
 * The page's dialogService; it has nothing to send beyond its name.
 */
@Singleton
class DialogApi extends JsApiService {

	@Inject
	DialogApi() {
	}

	@Override
	public String getName() {
		return "dialogService";
	}

	@Override
	protected JSONObject getInitJson() {
		try {
			return new JSONObject().put("path", getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			return null;
		}
	}
}
