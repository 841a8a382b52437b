/*
 * Supplies the listener passed to the constructor, and the same instance for every injection into
 * FolioViewGestureDetector. The listener is fixed when the module is built. Because the module
 * adds to the application graph, the application's bindings stay available too.
 */
package pl.evdedex.avanti.google.play.folioview;

import dagger.Module;
import dagger.Provides;

import pl.evdedex.avanti.google.play.ApplicationModule;
import pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureListener;

/**
 * Adds a reading screen, as the listener of its gestures, to the application's graph.
 */
@Module(injects = FolioViewGestureDetector.class, addsTo = ApplicationModule.class)
public class FolioViewModule {
	private final FolioViewGestureListener _listener;

	public FolioViewModule(FolioViewGestureListener listener) {
		_listener = listener;
	}

	@Provides
	FolioViewGestureListener provideGestureListener() {
		return _listener;
	}
}
