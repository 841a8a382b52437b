package pl.evdedex.avanti.google.play.library.preview;

import android.content.Context;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.distribution.DistributionService;
import pl.evdedex.avanti.google.play.image.BitmapFactory;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.Orientation;
import pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.avanti.google.play.utils.factories.StreamFactory;

/**
 * A factory for preview provider dependencies.
 *
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {

	/**
	 * Injected after the constructor returns, so it is null inside the constructor.
	 * createDiskCache must only run after injection.
	 */
	@Inject ApplicationOpenHelper _helper;

	private final SignalFactory _signalFactory;
	private final BackgroundExecutor _executor;
	private final FileUtils _fileUtils;
	private final BitmapFactory _bitmapFactory;
	private final StreamFactory _streamFactory;
	private final DistributionService _distributionService;

	/**
	 * Initializes a new instance of the {@link pl.evdedex.avanti.google.play.library.preview.FolioPreviewProviderDependencyFactory} class.
	 *
	 * @param signalFactory       A {@link pl.evdedex.avanti.google.play.signal.SignalFactory}.
	 * @param executor            A {@link pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor}.
	 * @param fileUtils           A {@link pl.evdedex.avanti.google.play.utils.FileUtils} implementation.
	 * @param bitmapFactory       A {@link pl.evdedex.avanti.google.play.image.BitmapFactory}.
	 * @param streamFactory       A {@link pl.evdedex.avanti.google.play.utils.factories.StreamFactory}.
	 * @param distributionService A {@link pl.evdedex.avanti.google.play.distribution.DistributionService}.
	 */
	@Inject
	public FolioPreviewProviderDependencyFactory(
		SignalFactory signalFactory,
		BackgroundExecutor executor,
		FileUtils fileUtils,
		BitmapFactory bitmapFactory,
		StreamFactory streamFactory,
		DistributionService distributionService) {

		_signalFactory = signalFactory;
		_executor = executor;
		_fileUtils = fileUtils;
		_bitmapFactory = bitmapFactory;
		_streamFactory = streamFactory;
		_distributionService = distributionService;

	}

	//
	// Utilities
	//

	private static File getCacheDirectory() {

		// getDir creates the private directory if it is missing and returns the same one on every
		// call.
		return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);

	}

	//
	// Factory methods
	//

	/**
	 * Creates the disk {@link pl.evdedex.avanti.google.play.library.preview.PreviewCache}.
	 *
	 * @return A disk {@link pl.evdedex.avanti.google.play.library.preview.PreviewCache} object.
	 */
	public PreviewCache createDiskCache() {

		return new DiskPreviewCache(
			getCacheDirectory(),
			new DiskPreviewCache.RecordManager(_helper),
			_fileUtils,
			_streamFactory,
			_bitmapFactory,
			_executor);

	}

	/**
	 * Creates the in memory {@link pl.evdedex.avanti.google.play.library.preview.PreviewCache}.
	 *
	 * @return A memory {@link pl.evdedex.avanti.google.play.library.preview.PreviewCache} object.
	 */
	public PreviewCache createMemoryCache() {

		// Each call returns a separate cache. The provider is a singleton and calls this once.
		return new MemoryPreviewCache();

	}

	/**
	 * Creates the remote {@link pl.evdedex.avanti.google.play.library.preview.PreviewProvider}.
	 *
	 * @return A remote {@link pl.evdedex.avanti.google.play.library.preview.PreviewProvider}.
	 */
	public PreviewProvider createRemotePreviewProvider() {

		return new RemotePreviewProvider(_distributionService, _bitmapFactory);

	}

	/**
	 * Returns a new prefetcher that has not been started; the provider calls start() itself.
	 */
	public PreviewPrefetcher createPreviewPrefetcher(
		PreviewCache cache,
		FolioPreviewProvider provider,
		PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
		int portraitWidth,
		int landscapeWidth,
		List<Folio> collection,
		Orientation preferredOrientation) {

		return new PreviewPrefetcher(
			cache,
			provider,
			priorityGenerator,
			portraitWidth,
			landscapeWidth,
			collection,
			preferredOrientation,
			_signalFactory,
			_executor);

	}

}
