/*
 * Queries the connectivity service for the active network and fires a signal on each connectivity
 * broadcast, so handlers hear of changes without polling.
 */
package pl.evdedex.avanti.google.play.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * The active network's state; its changed signal carries the active NetworkInfo after each
 * connectivity change.
 */
@Singleton
public class NetworkUtils {
	private final ConnectivityManager _connectivityManager;
	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

	@Inject
	public NetworkUtils(Context context, SignalFactory signalFactory) {
		_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		_networkChangedSignal = signalFactory.createSignal();
		// The receiver is registered once, when this singleton is built; broadcasts run it on the
		// main thread, so signal handlers are called there too.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The payload is read from the manager at receive time, not taken from the intent,
				// and is null when no network is active.
				_networkChangedSignal.dispatch(getNetworkInfo());
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public NetworkInfo getNetworkInfo() {
		return _connectivityManager.getActiveNetworkInfo();
	}

	public boolean isOnline() {
		NetworkInfo networkInfo = getNetworkInfo();
		// A network can be active yet not connected, for example while it is still connecting, so
		// both checks are needed.
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isNetworkMetered() {
		return _connectivityManager.isActiveNetworkMetered();
	}

	public Signal<NetworkInfo> getNetworkChangedSignal() {
		return _networkChangedSignal;
	}
}
