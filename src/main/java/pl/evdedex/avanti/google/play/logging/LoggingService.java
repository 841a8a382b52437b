/*
 * Builds one analytics event as a JSON object through a chainable LogBuilder and posts it via the
 * tracker under the name clientEvents. The enums give the allowed values, which are sent as their
 * names.
 */
package pl.evdedex.avanti.google.play.logging;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.analytics.TrackerService;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;

/**
 * Sends client events to the analytics collector through the tracker.
 */
@Singleton
public class LoggingService {

	public enum ClientEvent {
		VIEWER_ARTICLE_ERROR
	}

	public enum ClientEventErrorType {
		MISSING_DATA,
		XML_PARSE
	}

	public enum ClientEventUnderlyingReason {
		CANNOT_LOAD_ARTICLE
	}

	private final TrackerService _trackerService;

	@Inject
	public LoggingService(TrackerService trackerService) {
		_trackerService = trackerService;
	}

	public LogBuilder createLogBuilder() {
		return new LogBuilder();
	}

	/**
	 * Collects one client event's fields; send() posts it.
	 */
	public class LogBuilder {
		/**
		 * Each builder owns its JSON object; send() posts it as it stands, and a second send()
		 * posts it again.
		 */
		private final JSONObject _event = new JSONObject();

		public LogBuilder setIssueId(String issueId) {
			return set("issueId", issueId);
		}

		public LogBuilder setArticleId(String articleId) {
			return set("articleId", articleId);
		}

		public LogBuilder setClientEvent(ClientEvent clientEvent) {
			return set("clientEvent", clientEvent.name());
		}

		public LogBuilder setClientEventErrorType(ClientEventErrorType errorType) {
			return set("errorType", errorType.name());
		}

		public LogBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
			return set("underlyingReason", reason.name());
		}

		/**
		 * A JSONException is logged and that field skipped, so chaining never breaks; org.json's
		 * put removes the name when the value is null.
		 */
		private LogBuilder set(String name, String value) {
			try {
				_event.put(name, value);
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.ANALYTICS, e);
			}
			return this;
		}

		public void send() {
			// An inner class, so it reaches the enclosing service's tracker.
			_trackerService.send("clientEvents", _event);
		}
	}
}
