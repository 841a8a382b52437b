/*
 * Decodes a stream with Android's decoder and returns a filtered, scaled copy, wrapped in a
 * RefCountedBitmap with one hold.
 */
package pl.evdedex.avanti.google.play.image;

import android.graphics.Bitmap;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decodes images into bitmaps of a given size.
 */
@Singleton
public class BitmapFactory {

	@Inject
	public BitmapFactory() {
	}

	/**
	 * Decodes the image and scales it to the width and height; a height of 0 keeps the image's
	 * aspect ratio. Null when the stream holds no image.
	 */
	public RefCountedBitmap decode(InputStream input, int width, int height) {
		Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(input);
		if (bitmap == null) {
			return null;
		}
		if (height == 0) {
			// E.g. width 300 on a 1200x800 image gives round(800*300/1200) = 200. Float math keeps
			// the division from being truncated, and max keeps at least one pixel.
			height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// The source is recycled only when scaling made a new bitmap, because createScaledBitmap
		// may return the source itself.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return new RefCountedBitmap(scaled);
	}
}
