/*
 * Parses one page action. Action and destination are required, and getString throws JSONException
 * when either is absent.
 */
package pl.evdedex.avanti.google.play.jsapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action the page sends: {"action": "call" or "add", "destination": a service name,
 * "data": {...}}.
 */
class JsApiAction {
	final String action;
	final JSONObject data;
	private final String _destination;

	JsApiAction(JSONObject json) throws JSONException {
		action = json.getString("action");
		// A missing data object becomes an empty one, so services can read from data without a
		// null check.
		data = json.has("data") ? json.getJSONObject("data") : new JSONObject();
		_destination = json.getString("destination");
	}

	String getDestination() {
		return _destination;
	}
}
