/*
 * Reports device identity, purchasing availability and network state to the JavaScript side. The
 * init payload takes a one-time snapshot of all of these. After onActivate, each signal from
 * NetworkUtils pushes only networkType and isOnline through sendUpdate.
 */
package pl.evdedex.avanti.google.play.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.utils.DeviceUtils;
import pl.evdedex.avanti.google.play.utils.NetworkType;
import pl.evdedex.avanti.google.play.utils.NetworkUtils;

@Singleton
public class DeviceApi extends JsApiService
{
	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;
	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

	@Inject
	DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory)
	{
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}

	@Override
	public String getName()
	{
		return "deviceService";
	}

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject payload = null;
		try
		{
			payload = new JSONObject();
			JSONObject update = new JSONObject();
			payload.put("path", getName());
			update.put("deviceId", _deviceUtils.getDeviceId());
			update.put("os", "Android " + Build.VERSION.RELEASE);
			update.put("deviceName", _deviceUtils.getDeviceName());
			// Purchasing counts as enabled whenever the factory returns a non-null service.
			update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			update.put("isOnline", _networkUtils.isOnline());
			update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
			// The visitor id key reuses the device id, so both fields always carry the same value.
			update.put("omnitureVisitorId", _deviceUtils.getDeviceId());
			payload.put("update", update);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			payload = null;
		}
		return payload;
	}

	@Override
	public JSONObject onActivate()
	{
		_networkChangeHandler = new Signal.Handler<NetworkInfo>()
		{
			@Override
			public void onDispatch(NetworkInfo networkInfo)
			{
				JSONObject payload = new JSONObject();
				JSONObject update = new JSONObject();
				// A null or disconnected NetworkInfo is treated as offline with networkType
				// UNKNOWN, so getNetworkType is only asked about a connected network.
				boolean isOnline = networkInfo != null && networkInfo.isConnected();
				try
				{
					// For example, a connected network sends {"update": {"networkType": <its
					// type>, "isOnline": true}}; unlike the init payload, it has no "path".
					update.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
					update.put("isOnline", isOnline);
					payload.put("update", update);
				}
				catch (JSONException e)
				{
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
				// This call sits outside the try, so a failed put still pushes whatever fields
				// were added before it.
				sendUpdate(payload);
			}
		};

		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		return super.onActivate();
	}
}
