/*
 * Shares one bitmap among holders: each holder calls retain to keep it and release when done. Both
 * methods are synchronized, so holders may run on different threads.
 */
package pl.evdedex.avanti.google.play.image;

import android.graphics.Bitmap;

/**
 * A bitmap with several holders. It starts with one hold and is recycled when the last hold is
 * released.
 */
public class RefCountedBitmap {

	private final Bitmap _bitmap;
	/* guarded by this */ private int _holds = 1;

	public RefCountedBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	public synchronized void retain() {
		_holds++;
	}

	public synchronized void release() {
		// The bitmap is recycled exactly when the count reaches zero.
		if (--_holds == 0) {
			_bitmap.recycle();
		}
	}
}
