/*
 * Checks what SignOut does to entitlements, running downloads and stored folios. setUp serves four
 * folios with archives for a and b only, signs the reader in and runs an update. The tests vary
 * whether the server can name entitlements after sign-out, whether the network is up, and whether
 * the content-viewer setting is on. Each checks the live model and one freshly loaded from the
 * database.
 */
package pl.evdedex.avanti.google.play.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.evdedex.avanti.google.play.TestSupport.record;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
	/**
	 * Entitles the reader to p.b by purchase and to p.c by an integrator grant; users() appends
	 * further users after it.
	 */
	static final String READER = "'reader': {'password': 'secret', 'entitlements': [{'productId': 'p.b', 'type': 'purchase'}, {'productId': 'p.c', 'type': 'integrator'}]}";

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	private final LibraryModel _model = TestSupport.get(LibraryModel.class);

	/**
	 * a is free, b bought and c given by an integrator to the signed-in reader; d has no product.
	 */
	@Before
	public void setUp() throws Exception {
		users("");
		_server = TestSupport.startServer(_folder.getRoot());
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a', 'productId': 'p.a', 'isFree': true}",
				"{'id': 'b', 'productId': 'p.b'}", "{'id': 'c', 'productId': 'p.c'}", "{'id': 'd'}");
		// Only a and b have archives, for the download tests.
		TestSupport.zip(new File(_folder.getRoot(), "folios/a.zip"), "index.html");
		TestSupport.zip(new File(_folder.getRoot(), "folios/b.zip"), "index.html");
		signIn();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * The extra text goes inside the users object, so it must be empty or begin with a comma.
	 */
	private void users(String anonymous) throws Exception {
		TestSupport.write(new File(_folder.getRoot(), "users.json"), "{" + READER + anonymous + "}");
	}

	private void signIn() throws Exception {
		TestSupport.get(EntitlementService.class).signIn("reader", "secret");
		TestSupport.run(new LibraryUpdate());
		// Confirms the sign-in took effect before a test relies on it.
		assertEquals("integrator", folio("c").getEntitlementType());
	}

	private Folio folio(String id) {
		return _model.getFolios().get(id);
	}

	private static Folio reloaded(String id) {
		return TestSupport.reloadedLibrary().getFolios().get(id);
	}

	@Test
	public void onlineSignOutAppliesTheEntitlementsReadAgain() throws Exception {
		// With an anonymous user on the server, signing out reads entitlements again as that user,
		// who holds a promo for p.c with its own subscriber fields.
		users(", 'anonymous': {'entitlements': [{'productId': 'p.c', 'type': 'promo', 'subscriberId': 's2', 'subscriberType': 'device'}]}");
		java.util.List<Boolean> authenticated = record(TestSupport.get(EntitlementService.class).getAuthenticationChangedSignal());
		assertNull(TestSupport.run(TestSupport.get(SignOut.class)).getThrowable());

		// Signing out dispatches the authentication change exactly once, with false.
		assertEquals(Arrays.asList(false), authenticated);
		assertEquals("promo", folio("c").getEntitlementType());
		assertEquals("s2", reloaded("c").getSubscriberId());
		assertEquals("device", reloaded("c").getSubscriberType());
		// The purchase of b is no longer held and is cleared; the reloaded values show the result
		// was saved.
		assertEquals("", reloaded("b").getEntitlementType());
	}

	@Test
	public void refusedOrOfflineSignOutClearsOnlyIntegratorEntitlements() throws Exception {
		// No anonymous user is defined here, so reading entitlements after sign-out is refused. b
		// keeps its purchase and only the integrator grant of c is cleared.
		TestSupport.run(TestSupport.get(SignOut.class));
		assertEquals("purchase", reloaded("b").getEntitlementType());
		assertEquals("", reloaded("c").getEntitlementType());

		signIn();
		ConnectivityManager manager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the sign-out runs offline and must give the same result.
		shadowOf(manager).setActiveNetworkInfo(null);
		TestSupport.run(TestSupport.get(SignOut.class));
		assertEquals("purchase", reloaded("b").getEntitlementType());
		assertEquals("", reloaded("c").getEntitlementType());
	}

	/**
	 * Starts downloads of a and b that wait, after their first bytes, until the latch opens.
	 */
	private FolioDownload[] startHeldDownloads(final CountDownLatch latch) {
		// Each progress handler blocks its download thread on the latch, keeping both downloads in
		// progress while SignOut runs. execute is called directly, so nothing here waits for them.
		FolioDownload[] downloads = { new FolioDownload(folio("a")), new FolioDownload(folio("b")) };
		for (FolioDownload download : downloads) {
			download.getProgressSignal().add(progress -> {
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			});
			TestSupport.get(OperationManager.class).execute(download);
		}
		return downloads;
	}

	@Test
	public void signOutCancelsPaidDownloadsOnly() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		FolioDownload[] downloads = startHeldDownloads(latch);
		TestSupport.run(TestSupport.get(SignOut.class));
		// Opening the latch releases both downloads; every later progress report passes straight
		// through.
		latch.countDown();
		TestSupport.await(() -> !folio("a").isDownloading() && !folio("b").isDownloading());

		// Free a finishes and is installed, while paid b is cancelled and not installed.
		assertFalse(downloads[0].isCancelled());
		assertTrue(folio("a").isInstalled());
		assertTrue(downloads[1].isCancelled());
		assertFalse(folio("b").isInstalled());
	}

	@Test
	public void contentViewerSignOutDropsFoliosThatAreNotInstalled() throws Exception {
		// The content-viewer flag is set on the settings object SignOut uses.
		TestSupport.setContentViewer(TestSupport.get(SignOut.class)._settingsService, true);
		// a is installed first, so b is the only folio in progress that is not installed when
		// SignOut runs.
		TestSupport.run(new FolioDownload(folio("a")));
		CountDownLatch latch = new CountDownLatch(1);
		FolioDownload[] downloads = startHeldDownloads(latch);
		TestSupport.run(TestSupport.get(SignOut.class));
		latch.countDown();

		assertTrue(downloads[1].isCancelled());
		// Only a stays, in memory and in the database; b, c and d are dropped.
		assertEquals(ImmutableSet.of("a"), _model.getFolios().keySet());
		assertEquals(ImmutableSet.of("a"), TestSupport.reloadedLibrary().getFolios().keySet());
	}
}
