/*
 * Merges all requests for one descriptor into a single load that tries the memory, disk and remote
 * sources in turn. addRequestFuture and removeRequestFuture change the shared future list,
 * priority and closed flag under the object's lock, while cache lookups, listeners and completing
 * futures run outside it. The steps are chained: load schedules a source, loaded, run as its
 * listener, decides whether to fall through to the remote provider, and finish closes the
 * fulfiller and hands out the result. Once finished, addRequestFuture returns false and the caller
 * needs a new fulfiller.
 */
package pl.evdedex.avanti.google.play.library.preview;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Loads one preview for the request futures of its descriptor: from the memory cache, else the
 * disk cache (through the disk scheduler), else the remote provider (through the remote
 * scheduler), at the greatest priority of its futures. It finishes once: every future it holds
 * completes with the result (null when no source had it) and a hold of its own on the bitmap,
 * which the future's caller releases; then the done signal is dispatched. Removing its last
 * future cancels the load.
 */
public class RequestFulfiller {

	/**
	 * Carried by the done signal; previewBitmap is null when no source had the preview, and a
	 * listener that keeps it must retain it, since the fulfiller releases its hold after dispatch.
	 */
	public static class Result {
		public final RequestFulfiller fulfiller;
		public final RefCountedBitmap previewBitmap;

		Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
			this.fulfiller = fulfiller;
			this.previewBitmap = previewBitmap;
		}
	}

	private final PreviewDescriptor _descriptor;
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskScheduler;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteScheduler;
	private final SignalFactory.SignalImpl<Result> _doneSignal;

	/* guarded by this */ private final List<FolioPreviewProvider.RequestFuture> _futures =
		new ArrayList<FolioPreviewProvider.RequestFuture>();
	/* guarded by this */ private PreviewLoadPriority _priority;
	/* guarded by this */ private Future<RefCountedBitmap> _load;
	/* guarded by this */ private boolean _closed; // takes no more futures

	public RequestFulfiller(
		PreviewDescriptor descriptor,
		PreviewCache memoryCache,
		PreviewCache diskCache,
		PreviewProvider remoteProvider,
		PrioritizedTaskScheduler<PreviewLoadPriority> diskScheduler,
		PrioritizedTaskScheduler<PreviewLoadPriority> remoteScheduler,
		SignalFactory signalFactory) {

		_descriptor = descriptor;
		_memoryCache = memoryCache;
		_diskCache = diskCache;
		_remoteProvider = remoteProvider;
		_diskScheduler = diskScheduler;
		_remoteScheduler = remoteScheduler;
		_doneSignal = signalFactory.createSignal();
	}

	public Signal<Result> getDoneSignal() {
		return _doneSignal;
	}

	public PreviewDescriptor getDescriptor() {
		return _descriptor;
	}

	/**
	 * Returns false once the fulfiller has finished. The first future starts the load, looking
	 * into the memory cache on the caller's thread.
	 */
	public boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
		boolean first;
		synchronized (this) {
			if (_closed) {
				return false;
			}
			// The priority stays null until the first future arrives, so only that future starts
			// the load.
			first = _priority == null;
			_futures.add(future);
			// The fulfiller runs at the highest priority of its futures; a load already scheduled
			// keeps the priority it got, and only a later remote step uses the raised one.
			if (first || future.getPriority().compareTo(_priority) > 0) {
				_priority = future.getPriority();
			}
		}
		if (first) {
			RefCountedBitmap bitmap = null;
			try {
				// Looked up on the caller's thread and outside the lock; a failure counts as a
				// miss and falls through to the disk cache.
				bitmap = _memoryCache.getPreview(_descriptor);
			} catch (Exception e) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[%s] The memory cache failed.", _descriptor);
			}
			if (bitmap != null) {
				finish(bitmap);
			} else {
				load(_diskCache, _diskScheduler);
			}
		}
		return true;
	}

	public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
		Future<RefCountedBitmap> load;
		synchronized (this) {
			// Only removing the last future closes the fulfiller; an unknown future, or one of
			// several, changes nothing.
			if (!_futures.remove(future) || !_futures.isEmpty()) {
				return;
			}
			_closed = true;
			// Read under the lock; it is null while the memory lookup is still running, and load()
			// then finds no futures and finishes with null.
			load = _load;
		}
		// The load's listener then finishes the fulfiller
		if (load != null) {
			load.cancel(true);
		}
	}

	private void load(final PreviewProvider source, PrioritizedTaskScheduler<PreviewLoadPriority> scheduler) {
		final ListenableFuture<RefCountedBitmap> load;
		synchronized (this) {
			// Scheduled under the lock so removeRequestFuture sees either no futures or this load
			// in _load; with no futures left nothing is scheduled.
			load = _futures.isEmpty() ? null : scheduler.schedule(new Callable<RefCountedBitmap>() {
				@Override
				public RefCountedBitmap call() throws Exception {
					return source.getPreview(_descriptor);
				}
			}, _priority);
			_load = load;
		}
		if (load == null) {
			finish(null);
			return;
		}
		// directExecutor runs loaded on the thread that completes the load, or right here when it
		// is already done.
		load.addListener(new Runnable() {
			@Override
			public void run() {
				loaded(source, load);
			}
		}, MoreExecutors.directExecutor());
	}

	private void loaded(PreviewProvider source, Future<RefCountedBitmap> load) {
		RefCountedBitmap bitmap = null;
		try {
			// The listener runs only once the load is done, so getDone does not block.
			bitmap = Futures.getDone(load);
		} catch (ExecutionException e) {
			DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e.getCause(), "[%s] The preview cannot be loaded.", _descriptor);
		} catch (CancellationException e) {
			// no futures are left, so the next step finishes
		}
		// A disk miss, failure or cancellation moves on to the remote provider, and after
		// cancellation that step finds no futures and finishes with null; a remote result or
		// failure finishes directly.
		if (bitmap == null && source == _diskCache) {
			load(_remoteProvider, _remoteScheduler);
		} else {
			finish(bitmap);
		}
	}

	private void finish(RefCountedBitmap bitmap) {
		List<FolioPreviewProvider.RequestFuture> futures;
		synchronized (this) {
			_closed = true;
			// Copied and cleared under the lock with _closed set, so no future can be added or
			// served twice.
			futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
			_futures.clear();
		}
		for (FolioPreviewProvider.RequestFuture future : futures) {
			if (bitmap != null) {
				// One extra hold per future. Example: a memory hit holds 1, two futures raise it
				// to 3, each caller releases one, and the release below drops the fulfiller's.
				bitmap.retain();
			}
			future.setFinalResult(bitmap);
			// A future cancelled meanwhile hands no hold to its caller
			if (bitmap != null && future.isCancelled()) {
				bitmap.release();
			}
		}
		// Dispatched while the fulfiller still holds the bitmap, so listeners can use or cache it.
		_doneSignal.dispatch(new Result(this, bitmap));
		if (bitmap != null) {
			// Releases the hold the source returned.
			bitmap.release();
		}
	}
}
