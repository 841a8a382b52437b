package pl.evdedex.avanti.google.play.utils;

import android.content.Context;
import android.provider.Settings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
	private final Context _context;

	@Inject
	public DeviceUtils(Context context) {
		_context = context;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
