/*
 * Checks which folios LibraryViewModel lists, in what order, and when it signals a change. The
 * first test runs one catalog through sign-in, sign-out, a failed update, text filters and the
 * content-viewer setting. The second shows an unpriced folio listed only while installed. Change
 * counts come from the recorded changed signal, whose dispatches follow the background operations.
 */
package pl.evdedex.avanti.google.play.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static pl.evdedex.avanti.google.play.TestSupport.record;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.library.operation.FolioArchive;
import pl.evdedex.avanti.google.play.library.operation.FolioDownload;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.library.operation.SignOut;
import pl.evdedex.avanti.google.play.model.Folio;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewModelTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;

	@After
	public void tearDown() {
		_server.stop();
	}

	private static List<String> ids(LibraryViewModel viewModel) {
		List<String> ids = new ArrayList<String>();
		for (Folio folio : viewModel.getDisplayableFolios()) {
			ids.add(folio.getId());
		}
		return ids;
	}

	@Test
	public void displayableFoliosFollowUpdatesSignOutFilterAndContentViewerRule() throws Exception {
		File content = _folder.getRoot();
		// The reader's only entitlement is an integrator grant for p.g, the product of folio g.
		TestSupport.write(new File(content, "users.json"), "{'reader': {'password': 'secret', 'entitlements': [{'productId': 'p.g', 'type': 'integrator'}]}}");
		TestSupport.catalog(content,
				"{'id': 'a', 'magazineTitle': 'Alpha', 'date': '2026-01-02', 'isFree': true}",
				"{'id': 'b', 'magazineTitle': 'Beta', 'folioNumber': '7', 'date': '2026-03-01', 'price': '$2', 'productId': 'p.b'}",
				"{'id': 'c', 'magazineTitle': 'alpha', 'date': '2026-03-01', 'isFree': true}",
				"{'id': 'd', 'magazineTitle': 'Hidden', 'date': '2026-03-01'}",
				"{'id': 'e', 'magazineTitle': 'Undated', 'price': '$1'}",
				"{'id': 'f', 'magazineTitle': 'Alpha', 'date': '2026-03-01', 'isFree': true, 'isStage': true}",
				"{'id': 'g', 'magazineTitle': 'Given', 'date': '2025-01-01', 'productId': 'p.g'}");
		_server = TestSupport.startServer(content);
		LibraryViewModel viewModel = TestSupport.get(LibraryViewModel.class);
		List<Void> changes = record(viewModel.getChangedSignal());

		TestSupport.get(EntitlementService.class).signIn("reader", "secret");
		TestSupport.run(new LibraryUpdate());
		TestSupport.await(() -> changes.size() == 1);
		// Undated e comes first, then the newest dates. The three folios dated 2026-03-01 come as
		// f, c, b. Folio d, which has no price, product or free flag, is left out.
		assertEquals(Arrays.asList("e", "f", "c", "b", "a", "g"), ids(viewModel));

		TestSupport.run(TestSupport.get(SignOut.class));
		TestSupport.await(() -> changes.size() == 2);
		// Without the sign-in, g loses its only entitlement and drops out.
		assertEquals(Arrays.asList("e", "f", "c", "b", "a"), ids(viewModel));

		viewModel.setFilterConstraint("beta");
		new File(content, "catalog.json").delete();
		// With the catalog gone the update fails. No change is signalled within 200 ms, neither
		// for the failure nor for the new filter.
		assertNotNull(TestSupport.run(new LibraryUpdate()).getThrowable());
		Thread.sleep(200);
		assertEquals(2, changes.size());

		// The filter takes effect only when the list is rebuilt. It matches the title regardless
		// of case, the product id, and the folio number.
		viewModel.updateDisplayableFolios();
		assertEquals(Arrays.asList("b"), ids(viewModel));
		viewModel.setFilterConstraint("P.B");
		viewModel.updateDisplayableFolios();
		assertEquals(Arrays.asList("b"), ids(viewModel));
		viewModel.setFilterConstraint("7");
		viewModel.updateDisplayableFolios();
		assertEquals(Arrays.asList("b"), ids(viewModel));

		viewModel.setFilterConstraint(null);
		TestSupport.setContentViewer(viewModel._settingsService, true);
		viewModel.updateDisplayableFolios();
		// With the content viewer on, only the free folios f, c and a remain, staged f included,
		// in their earlier order.
		assertEquals(Arrays.asList("f", "c", "a"), ids(viewModel));
	}

	@Test
	public void downloadAndArchiveRebuildTheDisplayableFolios() throws Exception {
		TestSupport.catalog(_folder.getRoot(), "{'id': 'v'}");
		TestSupport.zip(new File(_folder.getRoot(), "folios/v.zip"), "index.html");
		_server = TestSupport.startServer(_folder.getRoot());
		LibraryViewModel viewModel = TestSupport.get(LibraryViewModel.class);
		List<Void> changes = record(viewModel.getChangedSignal());
		TestSupport.run(new LibraryUpdate());
		TestSupport.await(() -> changes.size() == 1);
		// Folio v has no price, product or free flag, so it is listed only while installed.
		assertEquals(Arrays.asList(), ids(viewModel));

		Folio folio = TestSupport.get(LibraryModel.class).getFolios().get("v");
		TestSupport.run(new FolioDownload(folio));
		TestSupport.await(() -> changes.size() == 2);
		assertEquals(Arrays.asList("v"), ids(viewModel));
		TestSupport.run(new FolioArchive(folio));
		TestSupport.await(() -> changes.size() == 3);
		assertEquals(Arrays.asList(), ids(viewModel));
	}
}
