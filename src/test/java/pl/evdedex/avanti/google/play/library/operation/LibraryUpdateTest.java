/*
 * Checks that LibraryUpdate merges the served catalog into LibraryModel. Fields are mapped and
 * folios are added, changed and removed with the matching signals. Entitlements appear once the
 * reader signs in, and everything is saved. A second test shows a failed catalog request leaving
 * the existing folios untouched.
 */
package pl.evdedex.avanti.google.play.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.evdedex.avanti.google.play.TestSupport.record;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.PropertyChange;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {
	/**
	 * A folio with every field the update maps; the first test checks them one by one.
	 */
	static final String ALPHA = "{'id': 'a', 'productId': 'p.a', 'magazineTitle': 'Alpha', 'folioNumber': '1', 'date': '2026-01-02', 'isFree': true, 'price': '$1', 'version': 3}";

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	private final LibraryModel _model = TestSupport.get(LibraryModel.class);

	@Before
	public void setUp() throws Exception {
		// The reader holds a purchase of p.b, so signing in should give folio b the entitlement
		// type purchase.
		TestSupport.write(new File(_folder.getRoot(), "users.json"),
				"{'reader': {'password': 'secret', 'entitlements': [{'productId': 'p.b', 'type': 'purchase', 'subscriberId': 's1', 'subscriberType': 'sub'}]}}");
		_server = TestSupport.startServer(_folder.getRoot());
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void updateAddsChangesRemovesAndPersistsFolios() throws Exception {
		TestSupport.catalog(_folder.getRoot(), ALPHA, "{'id': 'b', 'productId': 'p.b', 'magazineTitle': 'Beta'}", "{'id': 'c', 'magazineTitle': 'Gamma'}");
		assertNull(TestSupport.run(new LibraryUpdate()).getThrowable());
		Folio alpha = _model.getFolios().get("a");
		assertEquals(ImmutableSet.of("a", "b", "c"), _model.getFolios().keySet());
		assertEquals("Alpha", alpha.getMagazineTitle());
		assertEquals("1", alpha.getFolioNumber());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02"), alpha.getDate());
		assertTrue(alpha.isFree());
		assertEquals("$1", alpha.getPrice());
		// Before any sign-in the entitlement type is null.
		assertNull(alpha.getEntitlementType());

		// Recorders are attached after the first update, so they see only what the second one
		// changes.
		List<List<Folio>> added = record(_model.getFolios().getAddSignal());
		List<List<Folio>> removed = record(_model.getFolios().getRemoveSignal());
		Folio beta = _model.getFolios().get("b");
		List<List<PropertyChange<Folio>>> betaChanges = record(beta.getChangedSignal());
		TestSupport.get(EntitlementService.class).signIn("reader", "secret");
		// The second catalog keeps a, retitles b, drops c and adds d.
		TestSupport.catalog(_folder.getRoot(), ALPHA, "{'id': 'b', 'productId': 'p.b', 'magazineTitle': 'Beta 2'}", "{'id': 'd', 'magazineTitle': 'Delta'}");
		assertNull(TestSupport.run(new LibraryUpdate()).getThrowable());

		// Additions and removals each arrive as a list, in a single dispatch here.
		assertEquals(1, added.size());
		assertEquals("d", added.get(0).get(0).getId());
		assertEquals(1, removed.size());
		assertEquals("c", removed.get(0).get(0).getId());
		// The new title and the entitlement of b arrive in one dispatch.
		assertEquals(1, betaChanges.size());
		assertEquals("Beta 2", beta.getMagazineTitle());
		assertEquals("purchase", beta.getEntitlementType());
		// After an update made while signed in, a folio with no entitlement has an empty type
		// rather than null.
		assertEquals("", alpha.getEntitlementType());

		// A fresh graph reads the database, confirming that the keys, the new title, the
		// entitlement and the date were saved.
		LibraryModel fresh = TestSupport.reloadedLibrary();
		assertEquals(ImmutableSet.of("a", "b", "d"), fresh.getFolios().keySet());
		assertEquals("Beta 2", fresh.getFolios().get("b").getMagazineTitle());
		assertEquals("purchase", fresh.getFolios().get("b").getEntitlementType());
		assertEquals(alpha.getDate(), fresh.getFolios().get("a").getDate());
	}

	@Test
	public void failedCatalogLeavesTheFolios() throws Exception {
		TestSupport.catalog(_folder.getRoot(), ALPHA);
		TestSupport.run(new LibraryUpdate());
		_server.stop();
		// The server now serves a folder that was never created, so the catalog request fails; the
		// model must still hold folio a.
		_server = TestSupport.startServer(new File(_folder.getRoot(), "empty"));

		LibraryUpdate update = TestSupport.run(new LibraryUpdate());
		assertNotNull(update.getThrowable());
		assertEquals(ImmutableSet.of("a"), _model.getFolios().keySet());
	}
}
