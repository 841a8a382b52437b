/*
 * Passes analytics calls from the JavaScript side on to TrackerService. Each incoming action names
 * a method and carries an event object whose variables feed the tracker. The two purchase methods
 * map to folio purchase events, and the custom method maps a named custom event. The init payload
 * only announces the service path, and JSON failures are logged rather than thrown.
 */
package pl.evdedex.avanti.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.analytics.PurchaseType;
import pl.evdedex.avanti.google.play.analytics.TrackEventType;
import pl.evdedex.avanti.google.play.analytics.TrackerService;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;

@Singleton
public class AnalyticsApi extends JsApiService
{
	TrackerService _trackerService;

	@Inject
	AnalyticsApi(TrackerService trackerService)
	{
		_trackerService = trackerService;
	}

	@Override
	public String getName()
	{
		return "analyticsService";
	}

	@Override
	protected JSONObject getInitJson()
	{
		// Returns {"path": "analyticsService"}, or null if building it fails.
		JSONObject payload = null;
		try
		{
			payload = new JSONObject();
			payload.put("path", getName());
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			payload = null;
		}
		return payload;
	}

	@Override
	protected void call(JsApiAction jsApiAction)
	{
		try
		{
			// getString and getJSONObject throw when "method", "event" or "event.variables" is
			// missing, which lands in the catch below and drops the whole action; the optString
			// reads below yield "" for absent keys instead.
			String method = jsApiAction.data.getString("method");
			JSONObject eventData = jsApiAction.data.getJSONObject("event");
			JSONObject event = eventData.getJSONObject("variables");

			if (method.equals("trackPurchaseStart"))
			{
				// Purchase start has no price yet, so an empty string fills the price position
				// that the trackPurchaseComplete branch fills with purchasePrice; the other empty
				// string and the two nulls are passed the same way in both purchase branches.
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_START,
						PurchaseType.fromString(event.optString("entitlementCategory")),
						event.optString("productId"), "", event.optString("folioManifestId"), "", null, null,
						event.optString("screenId"), event.optString("stackId"), event.optString("stackTitle"),
						event.optString("customVariable1"), event.optString("customVariable2"),
						event.optString("customVariable3"), event.optString("customVariable4"),
						event.optString("customVariable5"), event.optString("customVariable6"),
						event.optString("customVariable7"), event.optString("customVariable8"),
						event.optString("customVariable9"), event.optString("customVariable10"));
			}
			else if (method.equals("trackPurchaseComplete"))
			{
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_COMPLETE,
						PurchaseType.fromString(event.optString("entitlementCategory")),
						event.optString("productId"), "", event.optString("folioManifestId"),
						event.optString("purchasePrice"), null, null,
						event.optString("screenId"), event.optString("stackId"), event.optString("stackTitle"),
						event.optString("customVariable1"), event.optString("customVariable2"),
						event.optString("customVariable3"), event.optString("customVariable4"),
						event.optString("customVariable5"), event.optString("customVariable6"),
						event.optString("customVariable7"), event.optString("customVariable8"),
						event.optString("customVariable9"), event.optString("customVariable10"));
			}
			else if (method.equals("trackCustomEvent"))
			{
				// The event name is read from the outer event object, not from its variables; for
				// example {"analyticsEvent": "customEvent3", "variables": {...}} yields
				// CUSTOM_EVENT3.
				TrackEventType eventType = getCustomEventType(eventData.optString("analyticsEvent"));
				// Unrecognised names map to null, and the action is then dropped without a log
				// entry.
				if (eventType != null)
				{
					_trackerService.trackCustom(
							eventType,
							event.optString("productId"), event.optString("folioManifestId"),
							event.optString("purchasePrice"),
							event.optString("screenId"), event.optString("stackId"), event.optString("stackTitle"),
							event.optString("customVariable1"), event.optString("customVariable2"),
							event.optString("customVariable3"), event.optString("customVariable4"),
							event.optString("customVariable5"), event.optString("customVariable6"),
							event.optString("customVariable7"), event.optString("customVariable8"),
							event.optString("customVariable9"), event.optString("customVariable10"));
				}
			}
			else
			{
				// Any method name other than the three handled above ends here, compared
				// case-sensitively.
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		}
		catch (JSONException e)
		{
			// Reached when a required key is missing or has the wrong type; the action is ignored
			// after the warning.
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Maps exactly "customEvent1" through "customEvent10" onto the matching TrackEventType; any
	 * other string, including null or "customEvent11", returns null.
	 */
	private TrackEventType getCustomEventType(String analyticsEvent)
	{
		TrackEventType eventType = null;

		if (analyticsEvent != null)
		{
			if (analyticsEvent.equals("customEvent1"))
			{
				eventType = TrackEventType.CUSTOM_EVENT1;
			}
			else if (analyticsEvent.equals("customEvent2"))
			{
				eventType = TrackEventType.CUSTOM_EVENT2;
			}
			else if (analyticsEvent.equals("customEvent3"))
			{
				eventType = TrackEventType.CUSTOM_EVENT3;
			}
			else if (analyticsEvent.equals("customEvent4"))
			{
				eventType = TrackEventType.CUSTOM_EVENT4;
			}
			else if (analyticsEvent.equals("customEvent5"))
			{
				eventType = TrackEventType.CUSTOM_EVENT5;
			}
			else if (analyticsEvent.equals("customEvent6"))
			{
				eventType = TrackEventType.CUSTOM_EVENT6;
			}
			else if (analyticsEvent.equals("customEvent7"))
			{
				eventType = TrackEventType.CUSTOM_EVENT7;
			}
			else if (analyticsEvent.equals("customEvent8"))
			{
				eventType = TrackEventType.CUSTOM_EVENT8;
			}
			else if (analyticsEvent.equals("customEvent9"))
			{
				eventType = TrackEventType.CUSTOM_EVENT9;
			}
			else if (analyticsEvent.equals("customEvent10"))
			{
				eventType = TrackEventType.CUSTOM_EVENT10;
			}
		}
		return eventType;
	}
}
