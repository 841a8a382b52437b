/*
 * Runs in two phases that share one reused progress object. First the archive is streamed to a
 * cache file, with progress after each chunk; then its entries are extracted under the folio's
 * root, with progress after each file. Cancellation is checked between chunks and between entries.
 */
package pl.evdedex.avanti.google.play.library.operation;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.distribution.DistributionService;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.factories.StreamFactory;

/**
 * Downloads the folio's archive from the distribution server and extracts it into the folio's
 * local root, then marks the folio installed and saves it. A cancelled or failed download
 * removes what it wrote.
 */
public class FolioDownload extends BaseFolioDownload<FolioDownloadProgress> {

	@Inject
	DistributionService _distributionService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	StreamFactory _streamFactory;

	public FolioDownload(Folio folio) {
		super(folio);
	}

	@Override
	protected void doWork() throws Throwable {
		Context context = MainApplication.getAppContext();
		// The content lives in a private folios directory under the folio id. The archive is a
		// cache file named after the id with a .zip suffix.
		File root = _fileUtils.createFile(context.getDir("folios", Context.MODE_PRIVATE), _folio.getId());
		File archive = _fileUtils.createFile(context.getCacheDir(), _folio.getId() + ".zip");

		try {
			URLConnection connection = _distributionService.openFolioArchive(_folio.getId());
			// The total comes from the content length, which URLConnection reports as -1 when the
			// server sends none.
			FolioDownloadProgress progress = new FolioDownloadProgress(connection.getContentLength());
			long downloaded = 0;
			InputStream input = connection.getInputStream();
			OutputStream output = _streamFactory.createFileOutputStream(archive);
			byte[] buffer = new byte[8192];
			// isCancelled is checked before each read of up to 8192 bytes, so a cancel stops the
			// download within one chunk.
			for (int count; !isCancelled() && (count = input.read(buffer)) != -1;) {
				output.write(buffer, 0, count);
				downloaded += count;
				progress.setBytesDownloaded(downloaded);
				dispatchProgress(progress);
			}
			output.close();
			input.close();

			long extracted = 0;
			ZipInputStream zip = new ZipInputStream(_streamFactory.createFileInputStream(archive));
			// Cancellation is seen only between entries, so an entry being written is finished
			// first.
			for (ZipEntry entry; !isCancelled() && (entry = zip.getNextEntry()) != null;) {
				File file = _fileUtils.createFile(root, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				output = _streamFactory.createFileOutputStream(file);
				for (int count; (count = zip.read(buffer)) != -1;) {
					output.write(buffer, 0, count);
					extracted += count;
				}
				output.close();
				progress.override(progress, null, null, extracted, null);
				dispatchProgress(progress);
			}
			zip.close();

			// A cancel that arrives after extraction still leaves the folio uninstalled, so the
			// finally block removes the root.
			if (!isCancelled()) {
				_folio.setInstalled(_key, root);
				_folio.persist();
			}
		} finally {
			// Runs on success, failure and cancel alike. The archive is always deleted, and the
			// root is deleted too unless the folio ended up installed.
			_fileUtils.recursiveDelete(archive, null);
			if (!_folio.isInstalled()) {
				_fileUtils.recursiveDelete(root, null);
			}
		}
	}
}
