/*
 * Tests FolioPreviewProvider against a StandInServer that serves a temporary folder in which setUp
 * has written previews for folios "a" and "b". The tests cover four cases: two requests made while
 * a load is running share it, cancelling one future leaves its sibling intact, memory and disk
 * caches answer repeat requests, and disk prefetching trims its records to the latest list. The
 * helper hits reads the server's request count for a folio. Asserting that count is 1 after
 * several results shows the later results came from a shared load or a cache rather than from a
 * second download.
 */
package pl.evdedex.avanti.google.play.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.Orientation;
import pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FolioPreviewProviderTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private StandInServer _server;
	/**
	 * Taken from TestSupport in a field initializer, so the provider exists before setUp writes
	 * the previews or starts the server.
	 */
	private final FolioPreviewProvider _provider = TestSupport.get(FolioPreviewProvider.class);
	private final Folio _a = new Folio("a");
	private final Folio _b = new Folio("b");

	@Before
	public void setUp() throws Exception {
		// The previews are written before the server starts, so they are in the folder from its
		// very first request.
		TestSupport.previews(_folder.getRoot(), "a", "b");
		_server = TestSupport.startServer(_folder.getRoot());
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Every request asks for a 20 by 30 portrait preview with a DISPLAY priority from a fresh
	 * generator. The future is submitted before it is returned, so callers only have to wait on
	 * it.
	 */
	private static FolioPreviewProvider.RequestFuture request(FolioPreviewProvider provider, Folio folio) {
		FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(new PreviewDescriptor(folio, Orientation.PORTRAIT, 20, 30),
				new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISPLAY).next());
		provider.submit(future);
		return future;
	}

	private int hits(Folio folio) {
		return TestSupport.previewRequests(_server, folio.getId());
	}

	/**
	 * The DAO of FolioPreviewRecord rows, which the tests poll to see what the disk cache has
	 * recorded.
	 */
	private static Dao<FolioPreviewRecord, Integer> records() throws Exception {
		return TestSupport.get(ApplicationOpenHelper.class).getDao(FolioPreviewRecord.class);
	}

	@Test
	public void requestsWhileLoadingShareOneScaledServerLoad() throws Exception {
		// Both requests are submitted before either is awaited, so the second arrives while the
		// first load for "a" is still in flight.
		FolioPreviewProvider.RequestFuture first = request(_provider, _a);
		FolioPreviewProvider.RequestFuture second = request(_provider, _a);

		RefCountedBitmap bitmap = first.get(10, TimeUnit.SECONDS);
		// A width of 20 and a height of 30 match the descriptor, so the server image was scaled to
		// the requested size.
		assertEquals(20, bitmap.getBitmap().getWidth());
		assertEquals(30, bitmap.getBitmap().getHeight());
		// The same RefCountedBitmap object reaches both futures, and the single hit shows only one
		// download took place.
		assertSame(bitmap, second.get(10, TimeUnit.SECONDS));
		assertEquals(1, hits(_a));
	}

	@Test
	public void cancelledFutureEndsCancelledWhileTheOtherGetsItsBitmap() throws Exception {
		FolioPreviewProvider.RequestFuture cancelled = request(_provider, _a);
		FolioPreviewProvider.RequestFuture kept = request(_provider, _a);
		// The cancel comes after both futures were submitted, so it hits a load that the kept
		// future still depends on.
		cancelled.cancel(true);

		assertEquals(20, kept.get(10, TimeUnit.SECONDS).getBitmap().getWidth());
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void cachedPreviewsComeFromMemoryThenDiskUntilMemoryIsCleared() throws Exception {
		// The portrait width to cache is set to the 20 pixels that request asks for, and "a" is
		// listed for both memory and disk caching.
		_provider.setPortraitWidthToCache(20);
		_provider.setFoliosToCacheInMemory(Collections.singletonList(_a));
		_provider.setFoliosToCacheOnDisk(Collections.singletonList(_a));
		RefCountedBitmap loaded = request(_provider, _a).get(10, TimeUnit.SECONDS);
		// The test waits until the disk record exists, because the fresh provider below can only
		// find "a" on disk after it is written.
		TestSupport.await(() -> records().countOf() == 1);

		assertSame(loaded, request(_provider, _a).get(10, TimeUnit.SECONDS));
		// A new provider built from the first one's dependency factory, signal factory and
		// executor starts with an empty memory cache. Its result is therefore a different object,
		// yet it still has height 30 without a second server hit.
		FolioPreviewProvider fresh = new FolioPreviewProvider(_provider._dependencyFactory, _provider._signalFactory, _provider._executor);
		RefCountedBitmap fromDisk = request(fresh, _a).get(10, TimeUnit.SECONDS);
		assertNotSame(loaded, fromDisk);
		assertEquals(30, fromDisk.getBitmap().getHeight());

		// Once the memory cache is cleared, the first provider returns a new bitmap. The count of
		// 1 at the end shows that this bitmap too was read from disk.
		_provider.stopCachingAndClearMemoryCache();
		assertNotSame(loaded, request(_provider, _a).get(10, TimeUnit.SECONDS));
		assertEquals(1, hits(_a));
	}

	@Test
	public void diskPrefetchFetchesEachFolioOnceAndTrimsToTheList() throws Exception {
		// Only landscape settings are given here and no request is made, so both records come from
		// prefetching alone.
		_provider.setLandscapeWidthToCache(30);
		_provider.setHighPriorityPrefetchingOrientation(Orientation.LANDSCAPE);
		_provider.setFoliosToCacheOnDisk(Arrays.asList(_a, _b));
		TestSupport.await(() -> records().countOf() == 2);

		// The next prefetch finds a on disk, then trims b.
		_provider.setFoliosToCacheOnDisk(Arrays.asList(_a));
		TestSupport.await(() -> records().countOf() == 1);
		assertEquals("a", records().queryForAll().get(0).folioId);
		// Each folio was downloaded exactly once, even though the second list caused another
		// prefetch pass.
		assertEquals(1, hits(_a));
		assertEquals(1, hits(_b));
	}
}
