/*
 * Talks JSON to the entitlement server through one post helper, which builds a flat request object
 * and wraps every network or parsing failure in EntitlementException. Sign-in and the entitlement
 * query block their caller, while device registration and token renewal are queued on the
 * background executor. All state lives in the private preferences file and is read fresh on every
 * call. Two signals tell listeners when the signed-in state or the token changes, and whether the
 * user counts as signed in depends only on a stored ticket.
 */
package pl.evdedex.avanti.google.play.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.auth.AuthenticationProvider;
import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;
import pl.evdedex.avanti.google.play.utils.DeviceUtils;
import pl.evdedex.avanti.google.play.utils.HttpUtils;
import pl.evdedex.avanti.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Signs the user in at the entitlement server and reads their entitlements. The ticket from
 * sign-in, the current token and the user name are kept in preferences, so the user stays signed
 * in across starts; the token is renewed from the ticket.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
	/**
	 * Name of the preferences file; the three keys below are its entries.
	 */
	private static final String PREFERENCES = "EntitlementPrefs";
	private static final String TICKET = "entitlementTicket";
	private static final String TOKEN = "entitlementToken";
	private static final String USER_NAME = "entitlementUserName";

	private final SettingsService _settingsService;
	private final DeviceUtils _deviceUtils;
	private final BackgroundExecutor _executor;
	private final SharedPreferences _preferences;
	/**
	 * Dispatched true after a successful sign-in and false after logout.
	 */
	private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
	/**
	 * Dispatched with the new token after sign-in and after each renewal; the value is null when
	 * the server sent no token.
	 */
	private final SignalFactory.SignalImpl<String> _tokenChangedSignal;

	@Inject
	public EntitlementService(SettingsService settingsService, SharedPreferencesFactory sharedPreferencesFactory,
			DeviceUtils deviceUtils, BackgroundExecutor executor, SignalFactory signalFactory) {
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_executor = executor;
		_preferences = sharedPreferencesFactory.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		_authenticationChangedSignal = signalFactory.createSignal();
		_tokenChangedSignal = signalFactory.createSignal();
	}

	/**
	 * Blocks while the server answers; throws when it refuses the user or cannot be reached.
	 */
	public void signIn(String userName, String password) throws EntitlementException {
		// A refusal or network failure throws before anything is stored, so a failed sign-in
		// leaves the earlier state untouched.
		JSONObject response = post("signIn", "userName", userName, "password", password);
		// A missing ticket or token is passed as null, which SharedPreferences treats as removing
		// that key. commit writes synchronously, so the values are stored before the signals below
		// fire.
		_preferences.edit()
				.putString(USER_NAME, userName)
				.putString(TICKET, response.optString("ticket", null))
				.putString(TOKEN, response.optString("token", null))
				.commit();
		// Listeners run after the commit, so they read the new values through the getters.
		_authenticationChangedSignal.dispatch(true);
		_tokenChangedSignal.dispatch(getToken());
	}

	public List<Entitlement> getEntitlements() throws EntitlementException {
		// Sends the stored token. The loop checks array for null, so a response without an
		// entitlements array yields an empty list.
		JSONArray array = post("entitlements", "token", getToken()).optJSONArray("entitlements");
		List<Entitlement> entitlements = new ArrayList<Entitlement>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			Entitlement entitlement = new Entitlement();
			entitlement.productId = json.optString("productId", null);
			entitlement.type = json.optString("type", null);
			entitlement.subscriberId = json.optString("subscriberId", null);
			entitlement.subscriberType = json.optString("subscriberType", null);
			entitlements.add(entitlement);
		}
		return entitlements;
	}

	@Override
	public void logout() {
		// Removes all three entries in one commit, so isAuthenticated is already false when the
		// false signal is dispatched; the token signal is not fired here.
		_preferences.edit().remove(USER_NAME).remove(TICKET).remove(TOKEN).commit();
		_authenticationChangedSignal.dispatch(false);
	}

	@Override
	public boolean isAuthenticated() {
		// Signed in means a ticket is stored. The token is not checked, because queueAuthenticate
		// renews it from the ticket.
		return _preferences.getString(TICKET, null) != null;
	}

	public String getToken() {
		return _preferences.getString(TOKEN, null);
	}

	public String getUserName() {
		return _preferences.getString(USER_NAME, null);
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	public Signal<String> getTokenChangedSignal() {
		return _tokenChangedSignal;
	}

	/**
	 * Registers this device's id with the server, on the background executor.
	 */
	public void queueReregisterDevice() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Sends the device id with the stored ticket. The response is ignored and a
					// failure is only logged.
					post("registerDevice", "deviceId", _deviceUtils.getDeviceId(), "ticket", _preferences.getString(TICKET, null));
				} catch (EntitlementException e) {
					DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "Device registration failed.");
				}
			}
		});
	}

	/**
	 * Renews the token from the stored ticket, on the background executor.
	 */
	public void queueAuthenticate() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A response without a token stores null, which removes the stored token, and
					// null is dispatched.
					String token = post("renewToken", "ticket", _preferences.getString(TICKET, null)).optString("token", null);
					_preferences.edit().putString(TOKEN, token).commit();
					_tokenChangedSignal.dispatch(token);
				} catch (EntitlementException e) {
					DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "Authentication failed.");
				}
			}
		});
	}

	private JSONObject post(String path, String... keysAndValues) throws EntitlementException {
		try {
			JSONObject request = new JSONObject();
			// Arguments alternate key and value: post("x", "a", "1", "b", "2") sends
			// {"a":"1","b":"2"}. A null value leaves its key out of the request, and an odd count
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				request.put(keysAndValues[i], keysAndValues[i + 1]);
			}
			// The response body must be a JSON object, or JSONException is raised and reported
			// below as unreadable.
			return new JSONObject(HttpUtils.postJson(_settingsService.getEntitlementServerUrl() + path, request.toString()));
		} catch (IOException e) {
			throw new EntitlementException("The entitlement server refused " + path + " or cannot be reached.", e);
		} catch (JSONException e) {
			throw new EntitlementException("The entitlement server's answer cannot be read.", e);
		}
	}
}
