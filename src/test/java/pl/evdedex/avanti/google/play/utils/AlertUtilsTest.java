/*
 * Tests AlertUtils.warnUserIfMeteredConnectionBeforeDownload, whose two Runnables are counted in
 * _positive and _negative. On Wi-Fi the download goes ahead at once. On a mobile network a dialog
 * appears: positive proceeds, negative declines, and neutral proceeds and is remembered, so later
 * calls proceed without a dialog. With no resumed activity nothing runs.
 */
package pl.evdedex.avanti.google.play.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.evdedex.avanti.google.play.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class AlertUtilsTest {
	private final AtomicInteger _positive = new AtomicInteger();
	private final AtomicInteger _negative = new AtomicInteger();
	private AlertUtils _alertUtils;
	private ActivityController<Activity> _activity;

	@Before
	public void setUp() {
		// setup leaves the activity resumed, which the metered tests need for a dialog. The last
		// test pauses it to remove that activity.
		_activity = Robolectric.buildActivity(Activity.class).setup();
		_alertUtils = MainApplication.getApplication().getApplicationGraph().get(AlertUtils.class);
	}

	/**
	 * Makes the shadow ConnectivityManager report a connected network of the given type. TYPE_WIFI
	 * versus TYPE_MOBILE decides whether a warning is shown.
	 */
	public static void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private AlertDialog warn() {
		// Resetting first means a null result shows that this call opened no dialog, rather than
		// returning one left over from earlier.
		ShadowAlertDialog.reset();
		_alertUtils.warnUserIfMeteredConnectionBeforeDownload(counter(_positive), counter(_negative));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void unmeteredNetworkDownloadsAtOnce() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertNull(warn());
		assertEquals(1, _positive.get());
	}

	@Test
	public void meteredNetworkAsksFirstAndRemembersTheAcknowledgement() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);

		// Each click calls warn again, so every button is pressed on a freshly shown dialog.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, _positive.get());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, _positive.get());
		assertEquals(1, _negative.get());
		// The neutral button also counts as going ahead, bringing the positive count to 2.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(2, _positive.get());

		// After the neutral acknowledgement, the same mobile network gives no dialog and proceeds
		// at once, so the count reaches 3.
		assertNull(warn());
		assertEquals(3, _positive.get());
	}

	@Test
	public void meteredNetworkWithNoActivityDoesNotDownload() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		_activity.pause();
		// With the activity paused there is nowhere to show the dialog, and neither Runnable runs.
		assertNull(warn());
		assertEquals(0, _positive.get());
	}

	private void click(int button) {
		warn().getButton(button).performClick();
		// The main looper is idled after the click so that work posted by the button handler runs
		// before the counts are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Runnable counter(final AtomicInteger count) {
		return new Runnable() {
			@Override
			public void run() {
				count.incrementAndGet();
			}
		};
	}
}
