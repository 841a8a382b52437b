/*
 * Maps the active network's type to wifi, mobile or unknown; null, meaning no active network, and
 * every other type give UNKNOWN.
 */
package pl.evdedex.avanti.google.play.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
	WIFI,
	MOBILE,
	UNKNOWN;

	public static NetworkType getNetworkType(NetworkInfo networkInfo) {
		if (networkInfo == null) {
			return UNKNOWN;
		}
		switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return MOBILE;
			default:
				return UNKNOWN;
		}
	}
}
