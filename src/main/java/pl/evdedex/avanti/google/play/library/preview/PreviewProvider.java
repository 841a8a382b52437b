package pl.evdedex.avanti.google.play.library.preview;

import pl.evdedex.avanti.google.play.image.RefCountedBitmap;

/**
 * A source of previews.
 */
public interface PreviewProvider {

	/**
	 * The preview, with a hold that the caller releases, or null when there is none.
	 */
	RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws Exception;
}
