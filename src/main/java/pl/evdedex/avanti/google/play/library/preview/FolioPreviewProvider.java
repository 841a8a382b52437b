package pl.evdedex.avanti.google.play.library.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.Orientation;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.avanti.google.play.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Provides previews of {@link Folio} objects.
 *
 */
@Singleton
public class FolioPreviewProvider {

	// Configuration
	/* guarded by this */ private List<Folio> _foliosToCacheInMemory = null;
	/* guarded by this */ private List<Folio> _foliosToCacheOnDisk = null;
	/* guarded by this */ private int _portraitWidth = 0;
	/* guarded by this */ private int _landscapeWidth = 0;
	/* guarded by this */ private Orientation _highPriorityOrientation = null;

	// Dependencies
	FolioPreviewProviderDependencyFactory _dependencyFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _executor;

	// Local components
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;

	// Components (which have long running background threads)
	/* guarded by this */ private PreviewPrefetcher _memoryCachePrefetcher;
	/* guarded by this */ private PreviewPrefetcher _diskCachePrefetcher;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

	/**
	 * Holds at most one live fulfiller per descriptor, so concurrent requests for the same preview
	 * share a single load. Entries are removed by _fulfillerDoneHandler when the fulfiller
	 * finishes.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap =
		new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

	/**
	 * Initializes a new instance of the {@link FolioPreviewProvider} class.
	 *
	 * @param dependencyFactory The {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProviderDependencyFactory} to use.
	 * @param signalFactory The {@link pl.evdedex.avanti.google.play.signal.SignalFactory} to use.
	 * @param executor The {@link pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor} to use.
	 */
	@Inject
	FolioPreviewProvider(
		FolioPreviewProviderDependencyFactory dependencyFactory,
		SignalFactory signalFactory,
		BackgroundExecutor executor) {

		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;

		_memoryCache = _dependencyFactory.createMemoryCache();
		_diskCache = _dependencyFactory.createDiskCache();
		_remoteProvider = _dependencyFactory.createRemotePreviewProvider();

		// Allow only two remote requests at a time but allow preemption.
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
			_executor,
			2,
			PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);

		// Allow two disk requests at a time with preemption.
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
			_executor,
			2,
			PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}

	/**
	 * Creates a preview request future.
	 *
	 * @param descriptor the {@link pl.evdedex.avanti.google.play.library.preview.PreviewDescriptor} describing the
	 *                   desired preview.
	 * @param priority the {@link pl.evdedex.avanti.google.play.library.preview.PreviewLoadPriority} to use for the preview.
	 * @return the {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider.RequestFuture}.
	 */
	public RequestFuture getPreviewFuture(
		PreviewDescriptor descriptor,
		PreviewLoadPriority priority) {

		// The future is not scheduled here and has no result until setFinalResult is called. The
		// caller must pass it to submit.
		return new FolioPreviewProvider.RequestFuture(
			new FolioPreviewProvider.RequestCallable(),
			descriptor,
			priority,
			_signalFactory);
	}

	/**
	 * Submits a {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider.RequestFuture} to the provider.
	 *
	 * @param future The {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider.RequestFuture} to submit.
	 */
	public void submit(final RequestFuture future) {

		//
		// Configure the future to cleanup appropriately when the future is cancelled or the request is
		//   completed (regardless of result).
		//

		future.getDoneSignal().add(_requestFutureCleanupHandler);

		//
		// Add the future to a request fulfiller
		//

		PreviewDescriptor descriptor = future.getDescriptor();

		// The loop repeats while addRequestFuture returns false, which happens when a fulfiller
		// finishes between the map lookup and the add.
		boolean done = false;
		RequestFulfiller fulfiller = null;

		// Use a while loop so that we can try again if a fulfiller finishes in the middle of trying to add
		//   a future to it.
		while (!done) {

			// Get (or create) a fulfiller
			while (fulfiller == null) {

				// Get the fulfiller from the map.
				fulfiller = _descriptorToFulfillerMap.get(descriptor);

				// If the fulfiller was not found
				if (fulfiller == null) {

					// Create a new fulfiller
					fulfiller = new RequestFulfiller(
						descriptor,
						_memoryCache,
						_diskCache,
						_remoteProvider,
						_diskLoadScheduler,
						_remoteLoadScheduler,
						_signalFactory);

					DpsLog.d(
						DpsLogCategory.PREVIEW_IMAGES,
						"[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
						android.os.Process.myTid(),
						descriptor,
						System.identityHashCode(fulfiller));

					// Add a handler to remove the fulfiller from the map when it finishes
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);

					// Add the fulfiller to the cache atomically so that only one is added and used by all
					RequestFulfiller currentFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

					// If the add failed because the value is already present then we retry
					if (currentFulfiller != null) {

						DpsLog.d(
							DpsLogCategory.PREVIEW_IMAGES,
							"[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
							android.os.Process.myTid(),
							descriptor,
							System.identityHashCode(currentFulfiller));

						// We didn't actually add it so we remove the handler.  The fulfiller will never
						//   get added to the map and will be garbage collected.
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						// Clearing it makes the inner loop read the map again and pick up the
						// fulfiller that won the putIfAbsent race.
						fulfiller = null;

					}

				} else {

					DpsLog.d(
						DpsLogCategory.PREVIEW_IMAGES,
						"[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
						android.os.Process.myTid(),
						descriptor,
						System.identityHashCode(fulfiller));

				}

			}

			// Add the request to the fulfiller
			done = fulfiller.addRequestFuture(future);

			// If we failed to add the future then we need to start over
			if (!done) {

				DpsLog.d(
					DpsLogCategory.PREVIEW_IMAGES,
					"[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
					android.os.Process.myTid(),
					descriptor,
					System.identityHashCode(fulfiller));

				// We need to get a new fulfiller so we get rid of this one entirely.
				//   We expect it will be removed from the map already.
				fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
				// A finished fulfiller has already been dropped from the map by its done handler,
				// so the next pass normally creates a fresh one.
				fulfiller = null;

			} else {

				DpsLog.d(
					DpsLogCategory.PREVIEW_IMAGES,
					"[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
					android.os.Process.myTid(),
					descriptor,
					System.identityHashCode(fulfiller));

			}

		}

	}

	/**
	 * Sets the preferred orientation to which prefetched previews are pre-rendered and cached.
	 *
	 * @param orientation The {@link pl.evdedex.avanti.google.play.model.Orientation} to use.
	 */
	public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {

		_highPriorityOrientation = orientation;

		// Both prefetchers restart on every call, even if the orientation did not change.
		resetBothPrefetchers();

	}

	/**
	 * Sets the width to which portrait previews should be scaled and cached by the preloader.
	 *
	 * @param width The desired width to use.
	 */
	public synchronized void setPortraitWidthToCache(int width) {

		// The prefetchers restart only when the width changes, or on any call while the width is
		// still 0.
		if (_portraitWidth == 0 || _portraitWidth != width) {

			_portraitWidth = width;

			resetBothPrefetchers();

		}

	}

	/**
	 * Sets the width to which landscape previews should be scaled and cached by the preloader.
	 *
	 * @param width The desired width to use.
	 */
	public synchronized void setLandscapeWidthToCache(int width) {

		// The prefetchers restart only when the width changes, or on any call while the width is
		// still 0.
		if (_landscapeWidth == 0 || _landscapeWidth != width) {

			_landscapeWidth = width;

			resetBothPrefetchers();

		}

	}

	/**
	 * Sets the {@link pl.evdedex.avanti.google.play.model.Folio} list to cache in memory.
	 * <p/>
	 * Providing a list means that the previews of those {@link pl.evdedex.avanti.google.play.model.Folio} objects will be cached
	 * in the memory cache when they load.  It will <b>NOT</b> clear the memory store of previously cached previews.  You
	 * must call {@link #stopCachingAndClearMemoryCache()} in order to do that.
	 *
	 * @param folios The {@link java.util.Collection} of {@link pl.evdedex.avanti.google.play.model.Folio} to cache in memory
	 *               when the preview loads.
	 */
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {

		// The wrapper is a view over the caller's list, not a copy. The done handler calls
		// contains() on it while the prefetcher may read it from another thread.
		_foliosToCacheInMemory = Collections.synchronizedList(folios);

		resetMemoryPrefetcher();

	}

	/**
	 * Sets the {@link pl.evdedex.avanti.google.play.model.Folio} list to cache on disk.
	 * <p/>
	 * Providing a list means that the previews of those {@link pl.evdedex.avanti.google.play.model.Folio} objects will be cached
	 * in the disk cache when they load.
	 *
	 * @param folios The {@link java.util.Collection} of {@link pl.evdedex.avanti.google.play.model.Folio} to cache on disk
	 *               when the preview loads.
	 */
	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {

		_foliosToCacheOnDisk = Collections.synchronizedList(folios);

		resetDiskPrefetcher();

	}

	/**
	 * Stops caching and clears the memory cache.  This is useful if your in memory cache needs
	 * are different than your disk cache needs.
	 * <p/>
	 * This method should generally not be used because it will interrupt and cancel a disk
	 * preload process if that is in progress.  Instead it is usually best to use
	 * {@link #setFoliosToCacheInMemory(List)} with an empty list so that the memory cache
	 * trimming operation can be driven through the normal memory cache prefetcher code path.
	 */
	public synchronized void stopCachingAndClearMemoryCache() {

		// An empty list makes the done handler skip memory caching for every later load.
		_foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());

		if (_memoryCachePrefetcher != null) {

			_memoryCachePrefetcher.cancel();

		}
		// The disk prefetcher is cancelled too and stays stopped until a setter calls
		// resetDiskPrefetcher.
		if (_diskCachePrefetcher != null) {

			_diskCachePrefetcher.cancel();

		}

		// Do the trimming synchronously
		try {

			// This runs on the caller's thread while holding the lock, so the setters and the done
			// handler's caching step wait until it finishes. An interrupt is treated as
			// cancellation and simply returns.
			_memoryCache.trimCache(_foliosToCacheInMemory);

		} catch (InterruptedException e) {

			// cancelled
			return;

		}

	}

	/**
	 * The old prefetcher is always cancelled. A new one starts only with an orientation set, a
	 * non-empty list and a width above 0; otherwise nothing prefetches into memory.
	 */
	private synchronized void resetMemoryPrefetcher() {

		// Cancel the old prefetcher
		if (_memoryCachePrefetcher != null) {

			_memoryCachePrefetcher.cancel();

		}

		// Create a new prefetcher if this configuration will actually prefetch anything
		if (_highPriorityOrientation != null &&
			_foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty() &&
			(_portraitWidth > 0 || _landscapeWidth > 0)) {

			// The prefetcher gets the wrapped list itself, so later changes the caller makes to
			// that list reach it.
			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
				_memoryCache,
				this,
				new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
				_portraitWidth,
				_landscapeWidth,
				_foliosToCacheInMemory,
				_highPriorityOrientation);

			_memoryCachePrefetcher.start();

		}

	}

	/**
	 * Same rules as resetMemoryPrefetcher, applied to the disk cache and its list.
	 */
	private synchronized void resetDiskPrefetcher() {

		// Cancel the old prefetcher
		if (_diskCachePrefetcher != null) {

			_diskCachePrefetcher.cancel();

		}

		// Create a new prefetcher if this configuration will actually prefetch anything
		if (_highPriorityOrientation != null &&
			_foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty() &&
			(_portraitWidth > 0 || _landscapeWidth > 0)) {

			_diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
				_diskCache,
				this,
				new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
				_portraitWidth,
				_landscapeWidth,
				_foliosToCacheOnDisk,
				_highPriorityOrientation);

			_diskCachePrefetcher.start();

		}

	}

	private synchronized void resetBothPrefetchers() {

		// Memory first, then disk; both run under the same lock, so no configuration change can
		// land in between.
		resetMemoryPrefetcher();
		resetDiskPrefetcher();

	}

	/**
	 * A {@link FutureTask} that backs the futures
	 * returned by the {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider}.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {

		/**
		 * Volatile and cleared after completion so the future stops referring to the callable and
		 * its bitmap.
		 */
		private volatile RequestCallable _callable;

		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal; // dispatched when completed

		/**
		 * Initializes a new instance of the {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider.RequestFuture} class.
		 *
		 * @param callable   The {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider.RequestCallable} to use.
		 * @param descriptor The {@link pl.evdedex.avanti.google.play.library.preview.PreviewDescriptor} for the future.
		 * @param priority   The {@link pl.evdedex.avanti.google.play.library.preview.PreviewLoadPriority} for the future.
		 * @param factory    The {@link pl.evdedex.avanti.google.play.signal.SignalFactory} to use.
		 */
		RequestFuture(
			RequestCallable callable,
			PreviewDescriptor descriptor,
			PreviewLoadPriority priority,
			SignalFactory factory) {

			super(callable);

			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = factory.createSignal();

		}

		/**
		 * The result must be stored before run(), because run() returns whatever call() returns;
		 * the other order would complete the future with null. If the future was already
		 * cancelled, run() does nothing. Call at most once: the callable is dropped after the
		 * first call.
		 */
		public void setFinalResult(RefCountedBitmap refCountedBitmap) {

			// Call the callable
			_callable.setFinalResult(refCountedBitmap);

			// Mark this future as done, making it immutable
			run();

			// Let go of the callable
			_callable = null;

		}

		public PreviewLoadPriority getPriority() {

			return _priority;

		}

		public PreviewDescriptor getDescriptor() {

			return _descriptor;

		}

		public Signal<RequestFuture> getDoneSignal() {

			return _doneSignal;

		}

		@Override
		protected void done() {

			// done() also runs on cancellation, so the signal fires for both completion and
			// cancellation, and only after the future's state is final.
			super.done();

			_doneSignal.dispatch(this);

		}

	}

	//
	// Internal request callable
	//

	static class RequestCallable implements Callable<RefCountedBitmap> {

		private volatile RefCountedBitmap _refCountedBitmap = null;

		RequestCallable() {}

		@Override
		public RefCountedBitmap call() throws Exception {

			return _refCountedBitmap;

		}

		public void setFinalResult(RefCountedBitmap refCountedBitmap) {

			_refCountedBitmap = refCountedBitmap;

		}

	}

	//
	// Internal handlers
	//

	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler =
		new Signal.Handler<RequestFulfiller.Result>() {

			@Override
			public void onDispatch(RequestFulfiller.Result result) {

				// Each fulfiller takes the handler once; removing it here keeps the fulfiller from
				// being reachable through it.
				RequestFulfiller fulfiller = result.fulfiller;
				PreviewDescriptor descriptor = fulfiller.getDescriptor();

				// Remove the handler so we don't get called again and keep the fulfiller around.
				fulfiller.getDoneSignal().remove(this);

				// Remove the fulfiller from the map (if it is still there)
				_descriptorToFulfillerMap.remove(descriptor, fulfiller);

				// If there was a bitmap found for this preview
				RefCountedBitmap refCountedBitmap = result.previewBitmap;
				// The hold taken here keeps the bitmap alive until each cache task has retained
				// it; it is released after the lock is left.
				if (refCountedBitmap != null) {

					// Give ourselves a hold on it
					refCountedBitmap.retain();

					// Only one cache at a time should be modifying the internal lists.
					//   This synchronization is important because there may have been a
					//   request that was started before a configuration change occurred.
					//   We ensure that we don't cache the previously requested preview size
					//   in the new configuration.
					synchronized (FolioPreviewProvider.this) {

						// If the preview is for the current configuration
						if (descriptorMatchesCurrentConfiguration(descriptor)) {

							// Cache it in memory if requested
							if (_foliosToCacheInMemory != null &&
								_foliosToCacheInMemory.contains(descriptor.folio)) {

								cacheInBackgroundThread(refCountedBitmap, descriptor, _memoryCache);

							}

							// Cache it on disk if requested
							if (_foliosToCacheOnDisk != null &&
								_foliosToCacheOnDisk.contains(descriptor.folio)) {

								cacheInBackgroundThread(refCountedBitmap, descriptor, _diskCache);

							}

						} // descriptor is for the latest configuration

					} // synchronized this

					// Let go of the bitmap
					refCountedBitmap.release();

				} // non-null bitmap

			}

		};

	private Signal.Handler<FolioPreviewProvider.RequestFuture> _requestFutureCleanupHandler =
		new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

			// Only cancellation needs cleanup. If the fulfiller is already gone from the map, it
			// has finished and there is nothing to remove.
			@Override
			public void onDispatch(RequestFuture future) {

				// If the request was cancelled then we remove ourselves from the fulfiller
				if (future.isCancelled()) {

					// Find the fulfiller and remove the future.
					PreviewDescriptor descriptor = future.getDescriptor();
					RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(descriptor);
					if (fulfiller != null) {

						fulfiller.removeRequestFuture(future);

					}

				}

			}

		};

	// We just need to verify that the size and orientation match what we are currently
	//   configured to cache.
	private synchronized boolean descriptorMatchesCurrentConfiguration(
		PreviewDescriptor descriptor) {

		// Only width and orientation are compared; height is ignored. For example, with a portrait
		// width of 768, a portrait descriptor of width 1024 requested before the change is not
		// cached.
		return
			(descriptor.orientation == Orientation.PORTRAIT &&
				descriptor.dimensions.width == _portraitWidth) ||
			(descriptor.orientation == Orientation.LANDSCAPE &&
				descriptor.dimensions.width == _landscapeWidth);

	}

	private synchronized void cacheInBackgroundThread(
		final RefCountedBitmap bitmap,
		final PreviewDescriptor descriptor,
		final PreviewCache cache) {

		// Give ourselves a hold on it to make sure it stays around while it
		//   is cached by the thread.
		bitmap.retain();

		FutureTask<Void> task = new FutureTask<Void>(
			new Callable<Void>() {

				@Override
				public Void call() throws Exception {

					cache.cachePreview(bitmap, descriptor);

					return null;

				}
			}) {

			@Override
			protected void done() {

				// Let go of the reference.
				bitmap.release();

			}

		};

		_executor.execute(task);

	}

}
