/*
 * Subscribes a recorder to each of the four activity signals and drives a plain Activity through
 * setup, pause, stop and destroy with Robolectric. It checks the order of the dispatches, and that
 * MainApplication's current activity is set while the activity is resumed and cleared on pause.
 */
package pl.evdedex.avanti.google.play.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.signal.Signal;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleServiceTest {

	@Test
	public void signalsFollowTheActivityLifecycle() {
		ActivityLifecycleService service = MainApplication.getApplication().getApplicationGraph().get(ActivityLifecycleService.class);
		final List<String> events = new ArrayList<String>();
		service.getActivityResumedSignal().add(recorder(events, "resumed"));
		service.getActivityPostResumedSignal().add(recorder(events, "postResumed"));
		service.getActivityPausedSignal().add(recorder(events, "paused"));
		service.getActivityDestroyedSignal().add(recorder(events, "destroyed"));

		// setup brings the activity to the resumed state, which produces the "resumed" and
		// "postResumed" dispatches.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		assertSame(controller.get(), MainApplication.getCurrentActivity());

		controller.pause();
		assertNull(MainApplication.getCurrentActivity());
		// Stopping adds no event because no handler is subscribed to a stop signal, so "destroyed"
		// directly follows "paused".
		controller.stop().destroy();

		assertEquals(Arrays.asList("resumed", "postResumed", "paused", "destroyed"), events);
	}

	/**
	 * Each handler appends its fixed name to the shared list, so the list records the dispatch
	 * order across all the signals.
	 */
	private static Signal.Handler<Activity> recorder(final List<String> events, final String name) {
		return new Signal.Handler<Activity>() {
			@Override
			public void onDispatch(Activity activity) {
				events.add(name);
			}
		};
	}
}
