/*
 * Passes the listener to ScaleGestureDetector unchanged, so pinches reach the object that gets the
 * screen's other gestures.
 */
package pl.evdedex.avanti.google.play.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Detects the reading screen's pinches for its gesture listener.
 */
class FolioViewScaleGestureDetector extends ScaleGestureDetector {

	FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
		super(context, listener);
	}
}
