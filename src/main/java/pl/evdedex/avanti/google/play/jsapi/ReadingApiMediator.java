/*
 * Routes the reading page's actions to readingService, registered in _services under its own name.
 * The page's ready and action events use the ReadingAPIReady and ReadingAPIActions types.
 */
package pl.evdedex.avanti.google.play.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * The reading screen's bridge: it serves readingService.
 */
public class ReadingApiMediator extends JsApiMediator {
	@Inject ReadingApi _readingApi;

	public ReadingApiMediator(WebView webView) {
		super(webView);

		_services.put(_readingApi.getName(), _readingApi);
	}

	@Override
	protected String getJsApiReadyEventType() {
		return "ReadingAPIReady";
	}

	@Override
	protected String getJsApiActionsEventType() {
		return "ReadingAPIActions";
	}
}
