/*
 * Adds nothing to DownloadProgress. Its total is fixed at construction from the expected archive
 * size.
 */
package pl.evdedex.avanti.google.play.library.operation;

/**
 * The progress of a folio download: the archive's bytes downloaded, then extracted.
 */
public class FolioDownloadProgress extends DownloadProgress {

	public FolioDownloadProgress(long totalBytesToDownload) {
		super(totalBytesToDownload);
	}
}
