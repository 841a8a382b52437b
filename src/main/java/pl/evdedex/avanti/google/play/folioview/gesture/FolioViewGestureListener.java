package pl.evdedex.avanti.google.play.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Listens to the reading screen's gestures, pinches included.
 */
public interface FolioViewGestureListener extends GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Called when the last finger is lifted.
	 */
	public boolean onUp(MotionEvent event);
}
