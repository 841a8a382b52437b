/*
 * Builds analytics events as flat JSON objects and posts them to the configured analytics server.
 * Both track methods share createEvent for the common fields, and the purchase variant adds its
 * own fields on top. Sending is queued on the background executor, so callers never wait on the
 * network, and a failed post is only logged.
 */
package pl.evdedex.avanti.google.play.analytics;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.utils.HttpUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Sends analytics events with their variables to the analytics collector, in the background.
 */
@Singleton
public class TrackerService {
	private final SettingsService _settingsService;
	private final BackgroundExecutor _executor;

	@Inject
	public TrackerService(SettingsService settingsService, BackgroundExecutor executor) {
		_settingsService = settingsService;
		_executor = executor;
	}

	/**
	 * Adds the purchase type's constant name, the title, the currency and the transaction id to
	 * the common fields. JSONException can only come from building the object, before anything is
	 * queued.
	 */
	public void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId,
			String folioTitle, String folioManifestId, String purchasePrice, String currencyCode, String transactionId,
			String screenId, String stackId, String stackTitle, String... customVariables) throws JSONException {
		JSONObject event = createEvent(eventType, productId, folioManifestId, purchasePrice, screenId, stackId, stackTitle, customVariables);
		event.put("purchaseType", purchaseType.name());
		event.put("folioTitle", folioTitle);
		event.put("currencyCode", currencyCode);
		event.put("transactionId", transactionId);
		send("events", event);
	}

	public void trackCustom(TrackEventType eventType, String productId, String folioManifestId, String purchasePrice,
			String screenId, String stackId, String stackTitle, String... customVariables) throws JSONException {
		send("events", createEvent(eventType, productId, folioManifestId, purchasePrice, screenId, stackId, stackTitle, customVariables));
	}

	private static JSONObject createEvent(TrackEventType eventType, String productId, String folioManifestId, String purchasePrice,
			String screenId, String stackId, String stackTitle, String... customVariables) throws JSONException {
		JSONObject event = new JSONObject();
		event.put("event", eventType.name());
		event.put("productId", productId);
		event.put("folioManifestId", folioManifestId);
		event.put("purchasePrice", purchasePrice);
		event.put("screenId", screenId);
		event.put("stackId", stackId);
		event.put("stackTitle", stackTitle);
		// Extra values are numbered from 1, so two extras become customVariable1 and
		// customVariable2. A null argument leaves its key out, because JSONObject.put with a null
		// value removes the name.
		for (int i = 0; i < customVariables.length; i++) {
			event.put("customVariable" + (i + 1), customVariables[i]);
		}
		return event;
	}

	/**
	 * Posts the event to the collector's path, in the background.
	 */
	public void send(final String path, final JSONObject event) {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The path is appended directly to the configured URL, so for events the URL
					// must already end with a slash.
					HttpUtils.postJson(_settingsService.getAnalyticsServerUrl() + path, event.toString());
				} catch (IOException e) {
					// Only IOException is caught here; the event is dropped after logging and is
					// not retried.
					DpsLog.e(DpsLogCategory.ANALYTICS, e, "The event could not be sent to " + path + ".");
				}
			}
		});
	}
}
