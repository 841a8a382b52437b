/*
 * Drives the reading screen end to end. setUp serves one folio, a, whose archive holds two valid
 * articles plus a malformed Folio.xml and a folder without one, then runs LibraryUpdate and
 * FolioDownload so it is installed. Tests open FolioViewActivity the way the library page's view
 * call does and learn what is shown from the URLs RecordingWebView records. They drive swipes and
 * pinches with synthetic MotionEvents and check that parse failures reach the server's analytics.
 */
package pl.evdedex.avanti.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.evdedex.avanti.google.play.TestSupport.await;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.evdedex.avanti.google.play.LibraryActivity;
import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.RecordingWebView;
import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.avanti.google.play.folioview.model.FolioViewModel;
import pl.evdedex.avanti.google.play.foliomodel.parser.FolioReaderException;
import pl.evdedex.avanti.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.avanti.google.play.jsapi.ReadingApiMediator;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.operation.ArticleParse;
import pl.evdedex.avanti.google.play.library.operation.FolioArchive;
import pl.evdedex.avanti.google.play.library.operation.FolioDownload;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.model.Article;
import pl.evdedex.avanti.google.play.model.Folio;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FolioViewActivityTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	private Folio _folio;
	/**
	 * An alias of the static list RecordingWebView fills, cleared in setUp so each test sees only
	 * its own loads.
	 */
	private final List<String> _sent = RecordingWebView.loadedUrls;

	@Before
	public void setUp() throws Exception {
		_sent.clear();
		_server = TestSupport.startServer(_folder.getRoot());
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a'}");
		// TestSupport.write creates the folios folder and an empty file, which the stream then
		// overwrites with the archive.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(TestSupport.write(new File(_folder.getRoot(), "folios/a.zip"), "")));
		// Article one has two pages and two has one. broken/bad holds truncated XML and
		// broken/gone has a page but no Folio.xml; both serve the failure test.
		String[][] entries = { { "articles/one/Folio.xml", "<article title='One'><page src='p1.html'/><page src='p2.html'/></article>" },
				{ "articles/two/Folio.xml", "<article title='Two'><page src='p1.html'/></article>" }, { "broken/bad/Folio.xml", "<article" }, { "broken/gone/p1.html", "" } };
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes("UTF-8"));
		}
		zip.close();
		// The update must run first so the model holds folio a; the download then installs the
		// archive under its local root.
		TestSupport.run(new LibraryUpdate());
		_folio = TestSupport.get(LibraryModel.class).getFolios().get("a");
		TestSupport.run(new FolioDownload(_folio));
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Opens the reading screen as the library page's "view" does.
	 */
	private ActivityController<FolioViewActivity> view() {
		// A throwaway mediator receives the library page's view call for folio a and starts the
		// reading activity, which Robolectric records instead of launching.
		new LibraryApiMediator(new WebView(MainApplication.getAppContext())).out(
				"{'event': {'type': 'LibraryAPIActions', 'actions': [{'action': 'call', 'destination': 'transactionService', 'data': {'method': 'view', 'folioId': 'a'}}]}}");
		// The recorded intent is taken back and the activity is built from it; setup runs it
		// through create, start and resume.
		return Robolectric.buildActivity(FolioViewActivity.class, shadowOf(MainApplication.getApplication()).getNextStartedActivity()).setup();
	}

	/**
	 * Each x becomes pointer i at y 500, so event(t, ACTION_MOVE, 160, 840) is a two-finger move
	 * with the fingers 680 px apart. The trailing arguments give meta state, buttons, x and y
	 * precision 1, device, edge flags, source and flags.
	 */
	private static MotionEvent event(long time, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 500;
		}
		return MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * A fling from the middle of the screen, moving by dx and dy twice.
	 */
	private static void fling(FolioViewActivity activity, float dx, float dy) {
		// Running main-looper tasks due within a second lets the previous gesture settle and
		// spaces gestures apart in time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long now = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// Events fall at 0, 10 and 20 ms, at (600, 500), then moved by dx, dy and then by
			// twice that. A dy of -200 ends at y 100, an upward swipe of 400 px.
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, actions[i], 600 + dx * i, 500 + dy * i, 0));
		}
	}

	private static String shown() {
		// Walking backwards finds the latest file: load and skips the javascript: messages between
		// loads. The empty result makes endsWith checks fail rather than throw.
		for (int i = RecordingWebView.loadedUrls.size() - 1; i >= 0; i--) {
			if (RecordingWebView.loadedUrls.get(i).startsWith("file:")) {
				return RecordingWebView.loadedUrls.get(i);
			}
		}
		return "";
	}

	@Test
	public void readingShowsArticlesAndSendsTheCurrentFolio() throws Exception {
		ActivityController<FolioViewActivity> controller = view();
		FolioViewActivity activity = controller.get();
		// Opening the screen makes the reading model's current folio the very instance the library
		// model holds.
		assertSame(_folio, TestSupport.get(FolioViewModel.class).getCurrentFolio());
		ReadingApiMediator mediator = (ReadingApiMediator) shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
				.getJavascriptInterface(LibraryActivity.BRIDGE_NAME);
		// The same handshake order as the library page, with ReadingAPIReady last; the message
		// sent in reply carries the current folio.
		mediator.out("{'event': {'type': 'BridgeInitialized', 'bridgeLocation': 'window.bridge'}}");
		mediator.out("{'event': {'type': 'ReadingAPIReady', 'version': '2.0', 'id': 'reading'}}");
		assertTrue(_sent.get(_sent.size() - 1).contains("\"currentFolio\":{\"id\":\"a\""));
		// The first page loads after the handshake, so the test polls for it.
		await(() -> shown().endsWith("articles/one/p1.html"));
		assertEquals("One", activity.getTitle());

		// Upward flings move to the next page of the article and stop at its last page; downward
		// ones move back.
		fling(activity, 0, -200);
		assertTrue(shown().endsWith("articles/one/p2.html"));
		fling(activity, 0, -200);
		assertTrue(shown().endsWith("articles/one/p2.html"));
		fling(activity, 0, 200);
		assertTrue(shown().endsWith("articles/one/p1.html"));
		// A downward fling on the first page followed by an upward one lands on p2 again, so the
		// first fling did not leave article one.
		fling(activity, 0, 200);
		fling(activity, 0, -200);
		assertTrue(shown().endsWith("articles/one/p2.html"));
		// A leftward fling moves to the first page of the next article.
		fling(activity, -250, 0);
		assertTrue(shown().endsWith("articles/two/p1.html"));

		// Destroying the screen clears the current folio, and archiving afterwards must load
		// nothing into any WebView.
		controller.pause().stop().destroy();
		assertNull(TestSupport.get(FolioViewModel.class).getCurrentFolio());
		int sent = _sent.size();
		TestSupport.run(new FolioArchive(_folio));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sent, _sent.size());
	}

	@Test
	public void missingOrMalformedFolioXmlFailsAndIsReported() throws Exception {
		File broken = new File(_folio.getLocalRoot(), "broken");
		File articles = new File(_folio.getLocalRoot(), "articles");
		// An article folder without Folio.xml fails with FileNotFoundException, and one with
		// truncated XML fails with FolioReaderException.
		ArticleParse missing = TestSupport.run(new ArticleParse(new Article(_folio, "gone", new File(broken, "gone")), false));
		assertTrue(missing.getThrowable() instanceof FileNotFoundException);
		ArticleParse malformed = TestSupport.run(new ArticleParse(new Article(_folio, "bad", new File(broken, "bad")), false));
		assertTrue(malformed.getThrowable() instanceof FolioReaderException);
		// Both failures reach the server's analytics asynchronously, hence the wait.
		await(() -> _server.analyticsEvents.size() == 2);
		// Each event is reduced to its error type and article id, with ? appended when issueId is
		// not a. Sorting makes the arrival order irrelevant.
		assertEquals("[MISSING_DATA gone, XML_PARSE bad]", _server.analyticsEvents.stream()
				.map(e -> e.optString("errorType") + " " + e.optString("articleId") + (e.optString("issueId").equals("a") ? "" : "?")).sorted().toList().toString());

		Article one = new Article(_folio, "one", new File(articles, "one"));
		TestSupport.run(new ArticleParse(one, true));
		// With the second argument true the pages come back as p2 then p1, the reverse of their
		// order in Folio.xml.
		assertEquals("One [p2.html, p1.html]", one.getTitle() + " " + one.getPages().stream().map(File::getName).toList());
	}

	@Test
	public void pinchScalesAndZoomsWhileAFlingDoesNot() throws Exception {
		FolioViewActivity activity = view().get();
		// The detector is built from the application graph plus a FolioViewModule for this
		// activity and is fed events directly, not through the activity.
		FolioViewGestureDetector detector = MainApplication.getApplication().getApplicationGraph().plus(new FolioViewModule(activity)).get(FolioViewGestureDetector.class);
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		detector.onTouchEvent(event(now, MotionEvent.ACTION_DOWN, 100));
		detector.onTouchEvent(event(now + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 900));
		// Five moves bring the fingers from 100 and 900 to 400 and 600, shrinking their span from
		// 800 to 200 px: a pinch that scales the WebView below 1.
		for (int i = 1; i <= 5; i++) {
			detector.onTouchEvent(event(now + 10 + 20 * i, MotionEvent.ACTION_MOVE, 100 + 60 * i, 900 - 60 * i));
		}
		assertTrue(detector.isScaling());
		assertTrue(webView.getScaleX() < 1);
		// Lifting both fingers puts the scale back to 1, yet isScaling stays true until another
		// 100 ms of main-looper time pass.
		detector.onTouchEvent(event(now + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600));
		detector.onTouchEvent(event(now + 210, MotionEvent.ACTION_UP, 400));
		assertEquals(1, webView.getScaleX(), 0);
		assertTrue(detector.isScaling());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(detector.isScaling());

		// A one-finger swipe from 600 to 100 must not start scaling.
		detector.onTouchEvent(event(now + 400, MotionEvent.ACTION_DOWN, 600));
		detector.onTouchEvent(event(now + 410, MotionEvent.ACTION_MOVE, 300));
		detector.onTouchEvent(event(now + 420, MotionEvent.ACTION_UP, 100));
		assertFalse(detector.isScaling());
	}
}
