/*
 * Runs one prefetch pass on the background executor: for each orientation and folio it asks the
 * provider for a preview the cache lacks, waits for all the requests, releases the holds it gets
 * back, and trims the cache to the folio list. start() queues the pass; cancel() cancels it and
 * every request future submitted so far. Cancellation or interruption ends the pass quietly and
 * any other failure is logged, so trimming happens only after a pass that finished.
 */
package pl.evdedex.avanti.google.play.library.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.Orientation;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Requests, through the provider, the previews of the folios that its cache lacks, the preferred
 * orientation first, at the widths above 0 and the image's aspect ratio; then trims the cache to
 * the folios. The provider's done handler does the caching.
 */
public class PreviewPrefetcher {

	private final PreviewCache _cache;
	private final FolioPreviewProvider _provider;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
	private final int _portraitWidth;
	private final int _landscapeWidth;
	private final List<Folio> _folios;
	private final Orientation _preferredOrientation;
	private final BackgroundExecutor _executor;

	/**
	 * Shared between the pass and cancel(); cancel() iterates under the list's own lock, as
	 * iterating a synchronized list requires.
	 */
	private final List<FolioPreviewProvider.RequestFuture> _futures =
		Collections.synchronizedList(new ArrayList<FolioPreviewProvider.RequestFuture>());
	/**
	 * Wraps the pass so that cancel(true) can interrupt it and start() can hand it to the
	 * executor.
	 */
	private final FutureTask<Void> _task = new FutureTask<Void>(new Callable<Void>() {
		@Override
		public Void call() {
			try {
				prefetch();
			} catch (InterruptedException | CancellationException e) {
				// cancelled
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Prefetching failed.");
			}
			return null;
		}
	});

	public PreviewPrefetcher(
		PreviewCache cache,
		FolioPreviewProvider provider,
		PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
		int portraitWidth,
		int landscapeWidth,
		List<Folio> folios,
		Orientation preferredOrientation,
		SignalFactory signalFactory,
		BackgroundExecutor executor) {

		_cache = cache;
		_provider = provider;
		_priorityGenerator = priorityGenerator;
		_portraitWidth = portraitWidth;
		_landscapeWidth = landscapeWidth;
		_folios = folios;
		_preferredOrientation = preferredOrientation;
		_executor = executor;
	}

	public void start() {
		// A FutureTask runs at most once, so calling start() again does nothing.
		_executor.execute(_task);
	}

	public void cancel() {
		// Interrupts the pass if it is running; a future the pass adds after this loop is caught
		// by its isCancelled check.
		_task.cancel(true);
		synchronized (_futures) {
			for (FolioPreviewProvider.RequestFuture future : _futures) {
				future.cancel(true);
			}
		}
	}

	private void prefetch() throws Exception {
		// A copy, so the request loop and the trim work on one stable list.
		List<Folio> folios = new ArrayList<Folio>(_folios);
		Orientation other = _preferredOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		for (Orientation orientation : new Orientation[] { _preferredOrientation, other }) {
			// A width of 0 or less skips that orientation; height 0 keeps the image's aspect
			// ratio.
			int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
			for (Folio folio : folios) {
				PreviewDescriptor descriptor = new PreviewDescriptor(folio, orientation, width, 0);
				if (width > 0 && !_cache.contains(descriptor)) {
					// Each request takes the generator's next priority, so earlier folios of the
					// preferred orientation rank higher.
					FolioPreviewProvider.RequestFuture future = _provider.getPreviewFuture(descriptor, _priorityGenerator.next());
					_provider.submit(future);
					// Added after submit, so cancel() never cancels a future before its submit
					_futures.add(future);
					// A cancel() that ran between submit and add missed this future, so it is
					// cancelled again here.
					if (_task.isCancelled()) {
						cancel();
						return;
					}
				}
			}
		}
		for (FolioPreviewProvider.RequestFuture future : new ArrayList<FolioPreviewProvider.RequestFuture>(_futures)) {
			// Waits for each request; a cancelled one throws CancellationException, which ends the
			// pass without trimming. Each non-null result carries a hold for this caller, released
			// at once since only the caching was wanted.
			RefCountedBitmap bitmap = future.get();
			if (bitmap != null) {
				bitmap.release();
			}
		}
		// Reached only when every request has finished, so previews of unlisted folios are dropped
		// only after a full pass.
		_cache.trimCache(folios);
	}
}
