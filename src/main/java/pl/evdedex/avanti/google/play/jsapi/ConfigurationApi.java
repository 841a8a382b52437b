/*
 * Tells the JavaScript side which application and viewer version it runs in, and answers whether a
 * URL can be opened by some external handler. The init payload is built from DeviceUtils and
 * MainApplication.VIEWER_VERSION. canOpenURL requests get their answer through sendUpdate, matched
 * to the caller by its callbackId.
 */
package pl.evdedex.avanti.google.play.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.utils.DeviceUtils;
import pl.evdedex.avanti.google.play.utils.ExternalIntentHandler;

public class ConfigurationApi extends JsApiService
{
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(
            DeviceUtils deviceUtils,
            ExternalIntentHandler externalIntentHandler)
    {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName()
    {
        return "configurationService";
    }

    @Override
    protected JSONObject getInitJson()
    {
        // Besides the path, the update holds the application id, the marketing version and the
        // viewer version; null is returned if building any part fails.
        JSONObject payload = null;
        try
        {
            payload = new JSONObject();
            JSONObject update = new JSONObject();
            payload.put("path", getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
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
    protected void call(JsApiAction jsApiAction)
    {
        try
        {
            String method = jsApiAction.data.getString("method");

            if (method.equals("canOpenURL"))
            {
                // getString throws when "url" or "callbackId" is absent, which skips the reply and
                // logs the warning below.
                String urlToCheck = jsApiAction.data.getString("url");
                String callbackId = jsApiAction.data.getString("callbackId");

                // Empty values send no reply at all, so a caller waiting on that callbackId hears
                // nothing.
                if (!Strings.isNullOrEmpty(urlToCheck) && !Strings.isNullOrEmpty(callbackId))
                {
                    // The reply has no "path", only the callbackId echoed back with the boolean
                    // answer.
                    JSONObject payload = new JSONObject();
                    JSONObject update = new JSONObject();
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(urlToCheck));
                    payload.put("update", update);
                    sendUpdate(payload);
                }
            }
            else
            {
                // "canOpenURL" is the only method handled.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Any exception from parsing or from the handler's check counts as not openable, so the reply
     * is always a boolean.
     */
    private boolean canUrlBeOpened(String urlToCheck)
    {
        boolean canBeOpenedUrl = false;
        try
        {
            Uri uri = Uri.parse(urlToCheck);
            canBeOpenedUrl = _externalIntentHandler.canHandleUri(uri);
        }
        catch (Exception ex)
        {
            canBeOpenedUrl = false;
        }
        return canBeOpenedUrl;
    }
}
