/*
 * A Robolectric shadow for WebView that appends each loadUrl argument to one static list before
 * the usual shadow behaviour runs.
 */
package pl.evdedex.avanti.google.play;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL a WebView loads: what the bridge sends to the page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Shared by every WebView and never cleared here, so tests clear it themselves.
	 */
	public static final List<String> loadedUrls = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loadedUrls.add(url);
		super.loadUrl(url);
	}
}
