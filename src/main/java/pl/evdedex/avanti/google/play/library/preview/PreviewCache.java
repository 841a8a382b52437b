/*
 * Extends PreviewProvider with the calls to check, store and trim previews; the memory and disk
 * caches implement it.
 */
package pl.evdedex.avanti.google.play.library.preview;

import java.util.List;

import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.model.Folio;

/**
 * A store of previews, which it also provides.
 */
public interface PreviewCache extends PreviewProvider {

	/**
	 * True when a preview for the descriptor is stored; it gives no hold on any bitmap.
	 */
	boolean contains(PreviewDescriptor descriptor) throws Exception;

	/**
	 * Keeps the preview; the cache takes its own hold on the bitmap.
	 */
	void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws Exception;

	/**
	 * Drops the previews of the folios that are not in the list.
	 */
	void trimCache(List<Folio> folios) throws InterruptedException;
}
