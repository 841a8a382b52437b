/*
 * Names the page's settings service and answers initialization with getPathJson alone. As a
 * singleton, one instance serves every injection in its graph.
 */
package pl.evdedex.avanti.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * The page's settingsService; it has nothing to send beyond its name.
 */
@Singleton
class SettingsApi extends JsApiService {

	@Inject
	SettingsApi() {
	}

	@Override
	public String getName() {
		return "settingsService";
	}

	@Override
	protected JSONObject getInitJson() {
		return getPathJson();
	}
}
