/*
 * Stores decoded previews on disk and indexes them in the database through RecordManager.
 * cachePreview writes a PNG named after the descriptor and only then adds its row, so getPreview
 * and contains, which look up the row first, never see a half-written file. trimCache removes the
 * rows of folios no longer listed and queues their file deletions on the background executor, so a
 * lookup can still find a row whose file is already gone; getPreview then answers null.
 * RecordManager's methods share one lock, so the database calls of one manager never overlap.
 */
package pl.evdedex.avanti.google.play.library.preview;

import android.graphics.Bitmap;

import com.google.common.collect.ImmutableMap;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.image.BitmapFactory;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.avanti.google.play.utils.factories.StreamFactory;

/**
 * Keeps previews as PNG files in its folder, with a FolioPreviewRecord row for each. A row is
 * added only once its file is complete.
 */
public class DiskPreviewCache implements PreviewCache {

	/**
	 * Reads and writes the FolioPreviewRecord rows.
	 */
	public static class RecordManager {
		private final ApplicationOpenHelper _helper;

		public RecordManager(ApplicationOpenHelper helper) {
			_helper = helper;
		}

		/**
		 * Matches all four descriptor fields, so the same folio at another width or orientation is
		 * a separate row; when several rows match the first one returned is used, and null means
		 * none matched.
		 */
		synchronized FolioPreviewRecord getRecord(PreviewDescriptor descriptor) throws SQLException {
			List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(ImmutableMap.<String, Object>of(
				"folioId", descriptor.folio.getId(),
				"orientation", descriptor.orientation,
				"width", descriptor.dimensions.width,
				"height", descriptor.dimensions.height));
			return records.isEmpty() ? null : records.get(0);
		}

		/**
		 * Called only after the file is fully written; the row keeps the file's path so that
		 * lookups and trimming can find it.
		 */
		synchronized void addRecord(PreviewDescriptor descriptor, File file) throws SQLException {
			FolioPreviewRecord record = new FolioPreviewRecord();
			record.folioId = descriptor.folio.getId();
			record.orientation = descriptor.orientation;
			record.width = descriptor.dimensions.width;
			record.height = descriptor.dimensions.height;
			record.cachedImageFile = file;
			getDao().create(record);
		}

		synchronized List<FolioPreviewRecord> getRecords() throws SQLException {
			return getDao().queryForAll();
		}

		synchronized void deleteRecord(FolioPreviewRecord record) throws SQLException {
			getDao().delete(record);
		}

		private Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
			return _helper.getDao(FolioPreviewRecord.class);
		}
	}

	private final File _folder;
	private final RecordManager _records;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;

	public DiskPreviewCache(File folder, RecordManager records, FileUtils fileUtils, StreamFactory streamFactory,
		BitmapFactory bitmapFactory, BackgroundExecutor executor) {
		_folder = folder;
		_records = records;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_bitmapFactory = bitmapFactory;
		_executor = executor;
	}

	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws SQLException, IOException {
		FolioPreviewRecord record = _records.getRecord(descriptor);
		if (record == null) {
			return null;
		}
		InputStream input;
		try {
			// A missing file means the row outlived its file, since trimCache deletes files after
			// their rows; that counts as a miss, not an error.
			input = _streamFactory.createFileInputStream(record.cachedImageFile);
		} catch (FileNotFoundException e) {
			// trimmed meanwhile
			return null;
		}
		try {
			// Decodes at the descriptor's size; the stream is closed in finally even when decoding
			// throws, and the returned bitmap is the caller's to release.
			return _bitmapFactory.decode(input, descriptor.dimensions.width, descriptor.dimensions.height);
		} finally {
			input.close();
		}
	}

	@Override
	public boolean contains(PreviewDescriptor descriptor) throws SQLException {
		return _records.getRecord(descriptor) != null;
	}

	@Override
	public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws SQLException, IOException {
		// A preview already recorded is not written again, so caching it twice still leaves one
		// file and one row.
		if (contains(descriptor)) {
			return;
		}
		// Example: folio id abc, PORTRAIT, width 300 and height 0 give abc-PORTRAIT-300x0.png;
		// Locale.US keeps the digits ASCII whatever the device locale.
		File file = _fileUtils.createFile(_folder, String.format(Locale.US, "%s-%s-%dx%d.png",
			descriptor.folio.getId(), descriptor.orientation, descriptor.dimensions.width, descriptor.dimensions.height));
		OutputStream output = _streamFactory.createFileOutputStream(file);
		try {
			// If compressing or closing throws, the exception leaves the method before the row
			// below is added.
			bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, output);
		} finally {
			output.close();
		}
		_records.addRecord(descriptor, file);
	}

	/**
	 * Deletes the rows at once and their files in the background.
	 */
	@Override
	public void trimCache(List<Folio> folios) throws InterruptedException {
		Set<String> ids = new HashSet<String>();
		// Ids come from a copy of the list and matching is by id, so a different Folio object with
		// the same id keeps its previews.
		for (Folio folio : new ArrayList<Folio>(folios)) {
			ids.add(folio.getId());
		}
		try {
			for (final FolioPreviewRecord record : _records.getRecords()) {
				// Thread.interrupted() clears the flag and stops the loop; rows already deleted
				// stay deleted.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				if (!ids.contains(record.folioId)) {
					// The row goes first and synchronously, so lookups stop finding the preview
					// before its file is removed.
					_records.deleteRecord(record);
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							_fileUtils.recursiveDelete(record.cachedImageFile, null);
						}
					});
				}
			}
		} catch (SQLException e) {
			// A database failure is logged and swallowed; only interruption reaches the caller.
			DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "The preview cache cannot be trimmed.");
		}
	}
}
