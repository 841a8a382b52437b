package pl.evdedex.avanti.google.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.evdedex.avanti.google.play.TestSupport.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.library.preview.FolioPreviewRecord;
import pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.avanti.google.play.utils.AlertUtilsTest;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	private ActivityController<LibraryActivity> _screen;
	private LibraryActivity _activity;
	private LibraryApiMediator _mediator;
	private WebView _webView;
	private final List<String> _sent = RecordingWebView.loadedUrls;

	@Before
	public void setUp() throws Exception {
		// The list is static and shared by all tests, so it is cleared first; leftovers from an
		// earlier test would satisfy awaitSent too early.
		_sent.clear();
		// Wifi first, so the initial deviceService payload reports WIFI and downloads start
		// without the metered-connection alert.
		AlertUtilsTest.setNetwork(ConnectivityManager.TYPE_WIFI);
		TestSupport.write(new File(_folder.getRoot(), "users.json"), "{'reader': {'password': 'secret'}}");
		// Folio a is free, titled and gets a zip below; b carries only its id.
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a', 'magazineTitle': 'Alpha', 'isFree': true}", "{'id': 'b'}");
		TestSupport.zip(new File(_folder.getRoot(), "folios/a.zip"), "index.html");
		_server = TestSupport.startServer(_folder.getRoot());
		_screen = Robolectric.buildActivity(LibraryActivity.class).setup();
		_activity = _screen.get();
		// Waiting for both folios means the catalog from the server has reached the model before
		// the view is read and the handshake runs.
		await(() -> TestSupport.get(LibraryModel.class).getFolios().size() == 2);
		// The WebView is the first child of the content frame, and the first URL it loaded is the
		// bundled library page.
		_webView = (WebView) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/library/index.html", _sent.get(0));
		_mediator = (LibraryApiMediator) shadowOf(_webView).getJavascriptInterface(LibraryActivity.BRIDGE_NAME);
		// The handshake sends the bridge location first, then the ready event, here wrapped in an
		// array; after it the activity sends the '_initialize' message the tests read.
		_mediator.out("{'event': {'type': 'BridgeInitialized', 'bridgeLocation': 'window.bridge'}}");
		_mediator.out("[{'event': {'type': 'LibraryAPIReady', 'version': '2.0', 'id': 'library'}}]");
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Wraps one call action; data is spliced in unquoted, so it must be an object literal. Idling
	 * the main looper runs whatever the call posted to the UI thread before this returns.
	 */
	private void call(String destination, String data) {
		_mediator.out("{'event': {'type': 'LibraryAPIActions', 'actions': [{'action': 'call', 'destination': '" + destination + "', 'data': " + data + "}]}}");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for a message to the page that holds every fragment.
	 */
	private String awaitSent(final String... fragments) throws Exception {
		// A one-element array lets the lambda record its match; a copy of the list is scanned
		// because messages may be appended from other threads, and the last matching URL wins.
		// Example: fragments "a" and "b" match only a URL that holds both.
		final String[] found = new String[1];
		await(() -> {
			for (String url : new ArrayList<String>(_sent)) {
				boolean all = true;
				for (String fragment : fragments) {
					all &= url.contains(fragment);
				}
				found[0] = all ? url : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The payload of the page's initialization, by service name.
	 */
	private JSONObject initialized(String service) throws Exception {
		String url = awaitSent("'_initialize'");
		// The payload array sits between "input(" and the last ",'", and 6 skips the length of
		// "input("; for a URL ending in input([...],'_initialize') the cut keeps [...].
		JSONArray payloads = new JSONArray(url.substring(url.indexOf("input(") + 6, url.lastIndexOf(",'")));
		for (int i = 0; i < payloads.length(); i++) {
			if (payloads.getJSONObject(i).getString("path").equals(service)) {
				// optJSONObject gives null when the service's entry has no update object.
				return payloads.getJSONObject(i).optJSONObject("update");
			}
		}
		return null;
	}

	@Test
	public void handshakeInitializesEveryServiceAndIgnoresBadInput() throws Exception {
		// All eight services must appear in the one initialize message.
		String url = awaitSent("'_initialize'");
		assertTrue(url.startsWith("javascript:window.bridge.input(["));
		for (String service : new String[] { "authenticationService", "libraryService", "transactionService", "dialogService",
				"deviceService", "configurationService", "analyticsService", "settingsService" }) {
			assertTrue(service, url.contains("\"path\":\"" + service + "\""));
		}
		// Neither an unknown destination nor malformed JSON may send anything to the page; the
		// malformed one is logged under JS_BRIDGE.
		int sent = _sent.size();
		call("noSuchService", "{'method': 'x'}");
		_mediator.out("{broken");
		assertEquals(sent, _sent.size());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JS_BRIDGE");
		assertEquals("Can't parse JSON data from bridge: {broken", logs.get(logs.size() - 1).msg);
	}

	private AlertDialog signInWith(String password) {
		// Resetting first makes the latest dialog the one displaySignIn opens; its view holds the
		// user name and password fields in that order.
		ShadowAlertDialog.reset();
		call("authenticationService", "{'method': 'displaySignIn'}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("reader");
		((EditText) fields.getChildAt(1)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's main-thread work before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void authenticationServiceSignsInThroughTheDialog() throws Exception {
		// Before any sign-in the page is told there is no user and gets an empty name and token.
		assertEquals("{\"isUserAuthenticated\":false,\"userName\":\"\",\"token\":\"\"}", initialized("authenticationService").toString());
		AlertDialog signIn = signInWith("wrong");
		// A refused password brings up a new dialog that carries the refusal message.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != signIn);
		assertEquals(_activity.getString(R.string.sign_in_refused), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		signInWith("secret");
		EntitlementService entitlementService = TestSupport.get(EntitlementService.class);
		// With the right password the entitlement service becomes authenticated, and the page gets
		// the user name together with the same token.
		await(entitlementService::isAuthenticated);
		String token = entitlementService.getToken();
		awaitSent("\"isUserAuthenticated\":true", "\"userName\":\"reader\"", token);
		ShadowAlertDialog.reset();
		// Once signed in, asking for the sign-in dialog shows nothing.
		call("authenticationService", "{'method': 'displaySignIn'}");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void libraryServiceSendsTheFolioMapAndItsChanges() throws Exception {
		assertEquals(2, initialized("libraryService").getJSONArray("folioMap").length());
		// The new catalog retitles a, drops b and adds c; each change reaches the page as its own
		// message: an add, a remove and an update of a's entry.
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a', 'magazineTitle': 'Alpha 2'}", "{'id': 'c'}");
		TestSupport.run(new LibraryUpdate());
		awaitSent("\"path\":\"libraryService.folioMap\"", "\"add\":[{\"id\":\"c\"");
		awaitSent("\"path\":\"libraryService.folioMap\"", "\"remove\":[\"b\"]");
		awaitSent("\"path\":\"libraryService.folioMap['a']\"", "\"title\":\"Alpha 2\"");

		// A closed screen's page gets no more updates.
		_screen.pause().stop().destroy();
		// Clearing after the destroy means any later message would show up in the check below.
		_sent.clear();
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a', 'magazineTitle': 'Alpha 3'}");
		TestSupport.run(new LibraryUpdate());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(_sent.isEmpty());
	}

	@Test
	public void deviceServiceSendsDeviceAndNetworkState() throws Exception {
		JSONObject device = initialized("deviceService");
		assertEquals("Android " + android.os.Build.VERSION.RELEASE, device.getString("os"));
		assertEquals(false, device.getBoolean("isPurchasingEnabled"));
		assertEquals("WIFI", device.getString("networkType"));
		// Switching to mobile and sending the connectivity broadcast makes NetworkUtils fire its
		// signal, and the page gets the new type with isOnline still true.
		AlertUtilsTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
		_activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitSent("\"path\":\"deviceService\"", "\"networkType\":\"MOBILE\"", "\"isOnline\":true");
	}

	@Test
	public void configurationServiceAnswersCanOpenUrl() throws Exception {
		assertEquals("{\"applicationID\":\"pl.evdedex.avanti.google.play\",\"applicationVersion\":\"1.0\",\"adobeApplicationVersion\":\"31.4.0\"}",
				initialized("configurationService").toString());
		// Registering a resolver for maps:here lets the view-intent check succeed; none:here has
		// no resolver and gets false.
		shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("maps:here")), new ResolveInfo());
		call("configurationService", "{'method': 'canOpenURL', 'url': 'maps:here', 'callbackId': 'c1'}");
		awaitSent("\"callbackId\":\"c1\"", "\"urlCanBeOpened\":true");
		call("configurationService", "{'method': 'canOpenURL', 'url': 'none:here', 'callbackId': 'c2'}");
		awaitSent("\"callbackId\":\"c2\"", "\"urlCanBeOpened\":false");
		// An empty URL gets no answer at all, not even a false one.
		int sent = _sent.size();
		call("configurationService", "{'method': 'canOpenURL', 'url': '', 'callbackId': 'c3'}");
		assertEquals(sent, _sent.size());
	}

	@Test
	public void analyticsServiceSendsEventsToTheCollector() throws Exception {
		// Five calls: two purchase events, two custom events and an unknown method; only
		// customEvent2 and the purchase events must reach the server, so after three arrive a
		// short sleep gives any extra event time to show.
		String variables = "'variables': {'productId': 'p.a', 'entitlementCategory': 'single', 'purchasePrice': '$1', 'customVariable3': 'x'}";
		call("analyticsService", "{'method': 'trackPurchaseStart', 'event': {" + variables + "}}");
		call("analyticsService", "{'method': 'trackPurchaseComplete', 'event': {" + variables + "}}");
		call("analyticsService", "{'method': 'trackCustomEvent', 'event': {'analyticsEvent': 'customEvent2', " + variables + "}}");
		call("analyticsService", "{'method': 'trackCustomEvent', 'event': {'analyticsEvent': 'customEvent11', " + variables + "}}");
		call("analyticsService", "{'method': 'trackNothing', 'event': {" + variables + "}}");
		await(() -> _server.analyticsEvents.size() == 3);
		Thread.sleep(200);
		assertEquals(3, _server.analyticsEvents.size());
		List<String> events = new ArrayList<String>();
		// Events may arrive in any order, so they are sorted before comparing; purchaseType is
		// SINGLE for the purchase events and empty for the custom one, the start event has no
		// price, and every event keeps productId and customVariable3 with an empty
		// customVariable1.
		for (JSONObject event : new ArrayList<JSONObject>(_server.analyticsEvents)) {
			events.add(event.getString("event") + " " + event.optString("purchaseType") + " " + event.getString("purchasePrice"));
			assertEquals("p.a x ", event.getString("productId") + " " + event.getString("customVariable3") + " " + event.getString("customVariable1"));
		}
		events.sort(null);
		assertEquals("[CUSTOM_EVENT2  $1, FOLIO_PURCHASE_COMPLETE SINGLE $1, FOLIO_PURCHASE_START SINGLE ]", events.toString());
	}

	@Test
	public void transactionServiceDownloadsAndArchives() throws Exception {
		// Downloading a reports progress with bytesDownloaded and then isInstalled true; archiving
		// clears the installed state.
		call("transactionService", "{'method': 'download', 'folioId': 'a'}");
		awaitSent("\"path\":\"libraryService.folioMap['a']\"", "\"bytesDownloaded\"");
		awaitSent("\"path\":\"libraryService.folioMap['a']\"", "\"isInstalled\":true");
		call("transactionService", "{'method': 'archive', 'folioId': 'a'}");
		await(() -> !TestSupport.get(LibraryModel.class).getFolios().get("a").isInstalled());

		// On a mobile network a download first asks through the metered-connection alert and does
		// not start meanwhile.
		AlertUtilsTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
		ShadowAlertDialog.reset();
		call("transactionService", "{'method': 'download', 'folioId': 'a'}");
		assertEquals(_activity.getString(R.string.download_on_metered_connection_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(!TestSupport.get(LibraryModel.class).getFolios().get("a").isDownloading());
	}

	@Test
	public void signOutMenuSignsOutAndTellsThePage() throws Exception {
		// Signs in directly, without the page; menu item 1 is the sign-out entry, and the page
		// then hears it is no longer authenticated.
		TestSupport.get(EntitlementService.class).signIn("reader", "secret");
		assertTrue(shadowOf(_activity).clickMenuItem(1));
		awaitSent("\"isUserAuthenticated\":false");
	}

	/**
	 * The page's request for a folio's preview, as the WebView hands it to the screen's client.
	 */
	private WebResourceResponse requestPreview(String folioId) {
		// A proxy stands in for the request: every method called on it returns the preview URI, so
		// the test relies on the client asking only for that.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse("file:///android_asset/library/preview/" + folioId));
		return shadowOf(_webView).getWebViewClient().shouldInterceptRequest(_webView, request);
	}

	@Test
	public void displayableFoliosPreviewsArePrefetchedAndServedToThePage() throws Exception {
		// The server has previews for a, b and c, and the catalog makes a, c and d free and b not.
		// Two records are prefetched: d has no preview and b is never asked for.
		TestSupport.previews(_folder.getRoot(), "a", "b", "c");
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a', 'isFree': true}", "{'id': 'b'}", "{'id': 'c', 'isFree': true}", "{'id': 'd', 'isFree': true}");
		TestSupport.run(new LibraryUpdate());
		await(() -> TestSupport.get(ApplicationOpenHelper.class).getDao(FolioPreviewRecord.class).countOf() == 2);
		assertEquals(0, TestSupport.previewRequests(_server, "b"));

		// The expected size in pixels is the dp width times the density, with a height of 1.5
		// times that; 200 wide gives 300 high.
		int width = Math.round(LibraryActivity.PREVIEW_WIDTH_DP * _activity.getResources().getDisplayMetrics().density);
		// Deleting c's file on the server shows both requests are answered from the prefetched
		// record, while the server still counts a single fetch of c.
		new File(_folder.getRoot(), "previews/c.png").delete();
		for (int i = 0; i < 2; i++) {
			WebResourceResponse response = requestPreview("c");
			assertEquals("image/png", response.getMimeType());
			BufferedImage image = ImageIO.read(response.getData());
			assertEquals(width, image.getWidth());
			assertEquals(width * 3 / 2, image.getHeight());
		}
		assertEquals(1, TestSupport.previewRequests(_server, "c"));
		// A folio without a stored preview and an unknown id both get 404.
		assertEquals(404, requestPreview("d").getStatusCode());
		assertEquals(404, requestPreview("unknown").getStatusCode());
	}
}
