/*
 * Every touch event goes first to a FolioViewScaleGestureDetector built from the same listener,
 * and only reaches the base GestureDetector when no two-finger pinch is in progress. The detector
 * also tracks whether a pointer is down, and a scaling flag that outlives the pinch for 100 ms
 * through a main-looper handler.
 */
package pl.evdedex.avanti.google.play.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    private FolioViewGestureListener _gestureListener;
    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;
    // Shared so that a pending reset can be cancelled on the next touch down.
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Inject
    public FolioViewGestureDetector(
            final Context context,
            final FolioViewGestureListener listener
    ) {
        super(context, listener);

        // Runs after the superclass constructor, so a null listener ends up as an
        // IllegalArgumentException here only if the superclass call returns.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        this.setIsLongpressEnabled(false);
        _gestureListener = listener;

        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        _scaleGestureDetector.onTouchEvent(event);

        boolean result = false;

        // With a third finger down, or after one of two lifts, the event goes to the base detector
        // even while scaling continues.
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
            _isScaling = true;
            result = true;
        }
        else {
            result = super.onTouchEvent(event);
        }

        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;

            _handler.removeCallbacks(_resetIsScaling);
        }
        else if (action == MotionEvent.ACTION_UP) {
            // The OR keeps the result true if either the base detector or onUp consumed the
            // release.
            result |= _gestureListener.onUp(event);
            _dpsHandlingPointer = false;
            // After a pinch, isScaling stays true for 100 ms; a new ACTION_DOWN clears it at once
            // and cancels this reset.
            _handler.postDelayed(_resetIsScaling, 100);
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            // No reset is posted here, so _isScaling keeps its value until the next ACTION_DOWN.
            _dpsHandlingPointer = false;
        }

        return result;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    /**
     * A value set here is overwritten by the next down, up or cancel event.
     */
    public void setDpsHandlingPointer(final boolean dpsHandlingPointer) {
        this._dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }

}
