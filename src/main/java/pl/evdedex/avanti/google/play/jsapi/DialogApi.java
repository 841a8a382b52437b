/*
 * Names the page's dialog service and answers initialization with getPathJson alone. As a
 * singleton, one instance serves every injection in its graph.
 */
package pl.evdedex.avanti.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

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
		return getPathJson();
	}
}
