/*
 * Moves work onto the Android main thread through a handler bound to the main looper.
 */
package pl.evdedex.avanti.google.play.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
	private final Handler _handler = new Handler(Looper.getMainLooper());

	@Inject
	public ThreadUtils() {
	}

	/**
	 * Runs at once when called on the UI thread, otherwise posts to it.
	 */
	public void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable finishes before this returns; from any other thread it
		// runs later, after the messages already queued.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			_handler.post(runnable);
		}
	}
}
