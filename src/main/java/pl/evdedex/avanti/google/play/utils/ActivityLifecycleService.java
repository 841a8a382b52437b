/*
 * Turns Android activity lifecycle callbacks into signals. The constructor registers one inner
 * listener with the application. Each callback then dispatches the activity, or the activity
 * paired with its bundle, on the matching signal. Because the class is a Dagger singleton, the
 * graph builds it and registers the listener once.
 */
package pl.evdedex.avanti.google.play.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.signal.SignalFactory.SignalImpl;

/**
 * Service that allows others to listen for specific lifecycle events based on signals. This is
 * useful so that these objects can avoid extending the various lifecycle events methods of
 * Activity.
*/
@Singleton
public class ActivityLifecycleService {

    /**
     * Carries the bundle that Android hands to a lifecycle callback together with the activity it
     * belongs to.
     */
    public static class ActivityBundle {

        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    private final SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalImpl<Activity> _activityStartedSignal;
    private final SignalImpl<Activity> _activityResumedSignal;
    private final SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalImpl<Activity> _activityPausedSignal;
    private final SignalImpl<Activity> _activityStoppedSignal;
    private final SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalImpl<Activity> _activityDestroyedSignal;

    /**
     * Declared as an inner (non-static) class so that its callbacks can reach the enclosing
     * service's signal fields.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // savedInstanceState is null when the activity starts fresh, and holds the saved state
            // when the activity is being recreated.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The post-resumed signal is dispatched only after the resumed dispatch call returns.
            // This gives listeners a second, later point within the same resume.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the bundle Android is about to save, so listeners can write their own
            // state into it here.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        this._activityCreatedSignal = signalFactory.createSignal();
        this._activityStartedSignal = signalFactory.createSignal();
        this._activityResumedSignal = signalFactory.createSignal();
        this._activityPostResumedSignal = signalFactory.createSignal();
        this._activityPausedSignal = signalFactory.createSignal();
        this._activityStoppedSignal = signalFactory.createSignal();
        this._activitySaveInstanceStateSignal = signalFactory.createSignal();
        this._activityDestroyedSignal = signalFactory.createSignal();
    }

    /**
     * Each getter returns the stored SignalImpl as a Signal, and it is the same object on every
     * call.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }
}
