/*
 * Tests UpgradeHelper.upgradeViewer against a StandInServer that knows one user from users.json.
 * The value of "oldViewerVersion" in the "UpgradePrefs" preferences decides which steps run. With
 * no stored version, the call only records the running version. With "31.2" it registers the
 * device and replaces the token, and with "31.3" it renews the token again without registering. A
 * second test checks that the legacy folders in the external files folder are deleted once,
 * guarded by the "cleanUpLegacyFoliosDone" flag.
 */
package pl.evdedex.avanti.google.play.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.evdedex.avanti.google.play.TestSupport.await;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;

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
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	private final UpgradeHelper _upgradeHelper = TestSupport.get(UpgradeHelper.class);
	private final SharedPreferences _upgradePrefs = MainApplication.getAppContext().getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		// The JSON uses single quotes, which the org.json parser accepts.
		TestSupport.write(new File(_folder.getRoot(), "users.json"), "{'reader': {'password': 'secret'}}");
		_server = TestSupport.startServer(_folder.getRoot());
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void viewerUpgradeRunsTheStepsOfTheStoredVersion() throws Exception {
		String running = MainApplication.VIEWER_VERSION.toString();
		// The Android ID is fixed so the server's registration list can be matched exactly further
		// down.
		Settings.Secure.putString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// The running version is already stored before this test calls upgradeViewer at all.
		assertEquals(running, _upgradePrefs.getString("oldViewerVersion", null));

		// With the stored version cleared, upgradeViewer has no old version to upgrade from and
		// only records the running one.
		_upgradePrefs.edit().clear().commit();
		_upgradeHelper.upgradeViewer();
		assertEquals(running, _upgradePrefs.getString("oldViewerVersion", null));

		final EntitlementService entitlementService = TestSupport.get(EntitlementService.class);
		// Signing in first gives a token to compare against, so a change shows the upgrade
		// replaced it.
		entitlementService.signIn("reader", "secret");
		final String token = entitlementService.getToken();
		_upgradePrefs.edit().putString("oldViewerVersion", "31.2").commit();
		_upgradeHelper.upgradeViewer();
		// The upgrade steps finish in the background, so the test waits for the registration and
		// the new token instead of asserting at once.
		await(() -> _server.deviceRegistrations.size() == 1 && !token.equals(entitlementService.getToken()));
		assertEquals(Arrays.asList("device-1"), _server.deviceRegistrations);
		assertEquals(running, _upgradePrefs.getString("oldViewerVersion", null));

		_upgradePrefs.edit().putString("oldViewerVersion", "31.3").commit();
		_upgradeHelper.upgradeViewer();
		// Starting from "31.3" brings the renewals to two, one from each upgrade, while the
		// registration count stays at 1.
		await(() -> _server.tokenRenewals.size() == 2);
		assertEquals(1, _server.deviceRegistrations.size());
	}

	@Test
	public void legacyFoldersAreDeletedOnce() throws Exception {
		final File files = MainApplication.getAppContext().getExternalFilesDir(null);
		// Three legacy folders are created next to "kept", which must survive the cleanup.
		for (String name : new String[] { ".library/folio/page.html", ".previews/p.png", ".temp/t", "kept/k" }) {
			TestSupport.write(new File(files, name), "x");
		}
		// The flag is reset so the cleanup runs even if an earlier upgrade in this process already
		// set it.
		_upgradePrefs.edit().putBoolean("cleanUpLegacyFoliosDone", false).commit();
		_upgradeHelper.upgradeViewer();
		await(() -> _upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false));
		assertFalse(new File(files, ".library").exists() || new File(files, ".previews").exists() || new File(files, ".temp").exists());
		assertTrue(new File(files, "kept/k").exists());

		// Recreating ".temp" after the flag is set checks that a second upgrade skips the cleanup.
		// Nothing signals that a skip has happened, so the test sleeps briefly before checking the
		// folder.
		new File(files, ".temp").mkdir();
		_upgradeHelper.upgradeViewer();
		Thread.sleep(200);
		assertTrue(new File(files, ".temp").exists());
	}
}
