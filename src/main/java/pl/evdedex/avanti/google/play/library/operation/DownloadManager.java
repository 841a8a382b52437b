/*
 * Contract for monitoring folio downloads, noting archives and trimming the queue to its top.
 */
package pl.evdedex.avanti.google.play.library.operation;

import pl.evdedex.avanti.google.play.model.Folio;

public interface DownloadManager {

	void monitor(BaseFolioDownload<?> folioDownload);
	void informOfArchive(Folio folio);
	void clearDownloadQueueExceptTop();
}
