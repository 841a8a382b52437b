/*
 * Runs once per process before any activity. It creates the Dagger graph from ApplicationModule,
 * fills the static fields the module lists, starts tracking which activity is in the foreground
 * and then runs the upgrade helper's viewer upgrade. The static accessors let code that is not
 * injected reach the application, its context and the resumed activity.
 */
package pl.evdedex.avanti.google.play;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import pl.evdedex.avanti.google.play.persistence.UpgradeHelper;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.utils.ActivityLifecycleService;
import pl.evdedex.avanti.google.play.utils.Version;

/**
 * Builds the application's object graph and keeps the activity that is resumed.
 */
public class MainApplication extends Application {

	public static Version VIEWER_VERSION = new Version(31, 4);

	private static MainApplication _application;
	/**
	 * Volatile because the lifecycle handlers write it while getCurrentActivity may read it from
	 * any thread.
	 */
	private static volatile Activity _currentActivity;

	private ObjectGraph _applicationGraph;

	@Override
	public void onCreate() {
		super.onCreate();
		_application = this;
		_applicationGraph = ObjectGraph.create(new ApplicationModule(this));
		// Must follow graph creation and come before any use of the statically injected classes,
		// whose static fields stay unset until this call.
		_applicationGraph.injectStatics();

		ActivityLifecycleService lifecycleService = _applicationGraph.get(ActivityLifecycleService.class);
		lifecycleService.getActivityResumedSignal().add(new Signal.Handler<Activity>() {
			@Override
			public void onDispatch(Activity activity) {
				_currentActivity = activity;
			}
		});
		lifecycleService.getActivityPausedSignal().add(new Signal.Handler<Activity>() {
			@Override
			public void onDispatch(Activity activity) {
				// Cleared only when the paused activity is the one recorded, so a pause that
				// arrives after the next activity's resume does not erase the newer entry.
				if (_currentActivity == activity) {
					_currentActivity = null;
				}
			}
		});

		_applicationGraph.get(UpgradeHelper.class).upgradeViewer();
	}

	public static MainApplication getApplication() {
		return _application;
	}

	public static Context getAppContext() {
		return _application;
	}

	/**
	 * The resumed activity, or null when none is.
	 */
	public static Activity getCurrentActivity() {
		return _currentActivity;
	}

	public ObjectGraph getApplicationGraph() {
		return _applicationGraph;
	}
}
