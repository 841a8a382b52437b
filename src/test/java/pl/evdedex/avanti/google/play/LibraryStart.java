package pl.evdedex.avanti.google.play;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import stubserver.StandInServer;

/**
 * The start command (see README), not part of the test run: runs the program in Robolectric on
 * the sample content in stubs/content, served by the stand-in server. It opens the library
 * screen as Android does, plays the page's part of the handshake, since the WebView runs no
 * script here, and prints what the bridge sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStart {

	@Test
	public void start() throws Exception {
		StandInServer server = TestSupport.startServer(new File("stubs/content"));
		try {
			LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
			// Waiting for the operation list to empty lets the work the activity queued on start
			// finish first, so the printed messages reflect it.
			TestSupport.await(() -> TestSupport.get(OperationManager.class).getCurrentOperations().size() == 0);
			WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			LibraryApiMediator mediator = (LibraryApiMediator) shadowOf(webView).getJavascriptInterface(LibraryActivity.BRIDGE_NAME);
			// BridgeInitialized must come before LibraryAPIReady, in the order the page sends
			// them.
			mediator.out("{\"event\": {\"type\": \"BridgeInitialized\", \"bridgeLocation\": \"window.bridge\"}}");
			mediator.out("{\"event\": {\"type\": \"LibraryAPIReady\", \"version\": \"2.0\", \"id\": \"library\"}}");

			for (String url : RecordingWebView.loadedUrls) {
				if (url.startsWith("javascript:")) {
					// For a URL shaped like javascript:...input([1,2],'m') the method is the text
					// between the last ,' and the trailing two characters, here m. The argument is
					// the text between input( and that ,' which here is [1,2].
					String method = url.substring(url.lastIndexOf(",'") + 2, url.length() - 2);
					System.out.println(method + ": " + new JSONArray(url.substring(url.indexOf("input(") + 6, url.lastIndexOf(",'"))).toString(2));
				}
			}
		} finally {
			// Stopping in finally frees the server even when starting the activity or parsing a
			// URL throws.
			server.stop();
		}
	}
}
