package pl.evdedex.avanti.google.play.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.evdedex.avanti.google.play.TestSupport.record;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	private Folio _folio;
	private File _archive;

	@Before
	public void setUp() throws Exception {
		_server = TestSupport.startServer(_folder.getRoot());
		// Only a gets an archive, written after the update since the server needs it only at
		// download time; b has none, for the missing-file case.
		TestSupport.catalog(_folder.getRoot(), "{'id': 'a', 'version': 2}", "{'id': 'b'}");
		TestSupport.run(new LibraryUpdate());
		_folio = TestSupport.get(LibraryModel.class).getFolios().get("a");
		_archive = TestSupport.zip(new File(_folder.getRoot(), "folios/a.zip"), "index.html", "articles/one/Folio.xml");
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Read through a fresh graph, so the result shows what was saved rather than the live object.
	 */
	private static Folio reloaded(String id) {
		return TestSupport.reloadedLibrary().getFolios().get(id);
	}

	@Test
	public void downloadReportsProgressAndInstallsTheFolio() throws Exception {
		FolioDownload download = new FolioDownload(_folio);
		List<FolioDownloadProgress> progress = record(download.getProgressSignal());
		assertNull(TestSupport.run(download).getThrowable());

		// Progress is reported more than once. The last report's totals equal the archive size,
		// and its 80000 extracted bytes are the two 40000-byte entries.
		assertTrue(progress.size() > 1);
		assertEquals(_archive.length(), progress.get(progress.size() - 1).getTotalBytes());
		assertEquals(_archive.length(), progress.get(progress.size() - 1).getBytesDownloaded());
		assertEquals(80000, progress.get(progress.size() - 1).getBytesExtracted());
		assertTrue(new File(_folio.getLocalRoot(), "articles/one/Folio.xml").isFile());
		assertTrue(_folio.isInstalled() && _folio.isViewable());
		assertTrue(reloaded("a").isInstalled());

	}

	@Test
	public void archiveRemovesTheContentAndKeepsTheFolio() throws Exception {
		TestSupport.run(new FolioDownload(_folio));
		File root = _folio.getLocalRoot();
		// Archiving deletes the local folder and clears the installed state in memory and in the
		// database, but the folio stays in the model.
		assertNull(TestSupport.run(new FolioArchive(_folio)).getThrowable());
		assertFalse(_folio.isInstalled());
		assertFalse(root.exists());
		assertTrue(TestSupport.get(LibraryModel.class).getFolios().containsKey("a"));
		assertFalse(reloaded("a").isInstalled());
	}

	@Test
	public void cancelledOrMissingDownloadInstallsNothing() throws Exception {
		final FolioDownload download = new FolioDownload(_folio);
		// Cancelling from the first progress report stops the download; the app's folios folder
		// must then be empty, so no partial content remains.
		download.getProgressSignal().add(progress -> download.cancel());
		TestSupport.run(download);
		assertFalse(_folio.isInstalled());
		assertEquals(0, MainApplication.getAppContext().getDir("folios", 0).list().length);

		Folio missing = TestSupport.get(LibraryModel.class).getFolios().get("b");
		// Folio b has no archive on the server, so its download ends with FileNotFoundException
		// and leaves nothing behind.
		assertTrue(TestSupport.run(new FolioDownload(missing)).getThrowable() instanceof FileNotFoundException);
		assertFalse(missing.isInstalled());
		assertEquals(0, MainApplication.getAppContext().getDir("folios", 0).list().length);
	}
}
