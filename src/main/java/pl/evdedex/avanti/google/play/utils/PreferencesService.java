/*
 * Reads and writes boolean flags in the app's default shared preferences, turning each string
 * resource id into its key text.
 */
package pl.evdedex.avanti.google.play.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The application's default preferences, keyed by string resources.
 */
@Singleton
public class PreferencesService {
	private final Context _context;

	@Inject
	public PreferencesService(Context context) {
		_context = context;
	}

	public boolean getBoolean(int keyResId, boolean defaultValue) {
		return getPreferences().getBoolean(_context.getString(keyResId), defaultValue);
	}

	public void setBoolean(int keyResId, boolean value) {
		// apply updates memory at once and writes to disk in the background, so a following read
		// already sees the new value.
		getPreferences().edit().putBoolean(_context.getString(keyResId), value).apply();
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(_context);
	}
}
