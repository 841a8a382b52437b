/*
 * Holds previews in a map keyed by descriptor under the object's lock, taking one hold on each
 * stored bitmap and giving one more to each caller of getPreview, which that caller releases.
 */
package pl.evdedex.avanti.google.play.library.preview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.model.Folio;

/**
 * Keeps previews in memory, holding each bitmap until it is replaced or trimmed.
 */
public class MemoryPreviewCache implements PreviewCache {

	/* guarded by this */ private final Map<PreviewDescriptor, RefCountedBitmap> _previews =
		new HashMap<PreviewDescriptor, RefCountedBitmap>();

	@Override
	public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
		RefCountedBitmap bitmap = _previews.get(descriptor);
		if (bitmap != null) {
			// This hold is the caller's; the cache keeps its own.
			bitmap.retain();
		}
		return bitmap;
	}

	@Override
	public synchronized boolean contains(PreviewDescriptor descriptor) {
		return _previews.containsKey(descriptor);
	}

	@Override
	public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
		// Retaining before the put keeps the count above zero when the same bitmap replaces itself
		// and is then released as the replaced value.
		bitmap.retain();
		RefCountedBitmap replaced = _previews.put(descriptor, bitmap);
		if (replaced != null) {
			replaced.release();
		}
	}

	@Override
	public synchronized void trimCache(List<Folio> folios) {
		Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> entries = _previews.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = entries.next();
			// Matching uses Folio.equals, which Folio does not override, so only the very same
			// Folio objects keep their previews.
			if (!folios.contains(entry.getKey().folio)) {
				entry.getValue().release();
				entries.remove();
			}
		}
	}
}
