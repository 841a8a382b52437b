package pl.evdedex.avanti.google.play.logging;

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
 * Sends client events to the analytics collector, in the background.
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

	private final SettingsService _settingsService;
	private final BackgroundExecutor _executor;

	@Inject
	public LoggingService(SettingsService settingsService, BackgroundExecutor executor) {
		_settingsService = settingsService;
		_executor = executor;
	}

	public LogBuilder createLogBuilder() {
		return new LogBuilder();
	}

	/**
	 * Collects one client event's fields; send() posts it.
	 */
	public class LogBuilder {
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

		private LogBuilder set(String name, String value) {
			try {
				_event.put(name, value);
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.ANALYTICS, e);
			}
			return this;
		}

		public void send() {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						HttpUtils.postJson(_settingsService.getAnalyticsServerUrl() + "clientEvents", _event.toString());
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.ANALYTICS, e, "The client event could not be sent.");
					}
				}
			});
		}
	}
}
