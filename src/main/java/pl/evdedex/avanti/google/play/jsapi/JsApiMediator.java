/*
 * Connects a WebView page to named JsApiService objects through JSON messages. The page calls out
 * with one message or an array of them. processJson stores the bridge location from
 * BridgeInitialized, activates every service on the ready event and sends their init payloads
 * together as _initialize, and routes action events to the service named by each action's
 * destination. Services push changes back through sendJsonUpdate, and sendToBridge delivers every
 * outgoing array by loading a javascript: URL on the UI thread, so BridgeInitialized and the ready
 * event must come before any send.
 */
package pl.evdedex.avanti.google.play.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.utils.Version;
import pl.evdedex.avanti.google.play.utils.concurrent.ThreadUtils;

public class JsApiMediator {
    /**
     * Threshold compared with the serialized message length in characters: 1 * 1024 * 1024 =
     * 1048576.
     */
    public static int MESSAGE_CHUNK_SIZE = 1 * 1024 * 1024;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * LinkedHashMap keeps insertion order, so services activate and appear in _initialize in the
     * order subclasses put them; a repeated name replaces the earlier service.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;
    private WebView _webView = null;

    public JsApiMediator(WebView webView) {
        _webView = webView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


        /**
         * Called from page JavaScript, not on the UI thread. It accepts an array of messages or
         * one message object and ignores any other JSON value.
         */
        @JavascriptInterface
    public void out(String encodedMessage) {
        try {
            JSONTokener jsonTokener = new JSONTokener(encodedMessage);
            Object jsonObject = jsonTokener.nextValue();
            if (jsonObject instanceof JSONArray) {
                JSONArray messagesObject = (JSONArray) jsonObject;
                int messageCount = messagesObject.length();
                for (int i = 0; i < messageCount; i++) {
                    JSONObject jsonMessage = messagesObject.getJSONObject(i);
                    processJson(jsonMessage);
                }
            }
            else if (jsonObject instanceof JSONObject) {
                processJson((JSONObject)jsonObject);
            }
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", encodedMessage);
        }
    }


    /**
     * Writes destination into the caller's object as path, replacing any earlier value, and sends
     * that object alone in an array as an _update call.
     */
    public void sendJsonUpdate(JSONObject jsonObject, String destination) {
        try {
            jsonObject.put("path", destination);
            JSONArray array = new JSONArray();
            array.put(jsonObject);
            sendToBridge(array, "_update");
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }


    protected String getJsApiReadyEventType() {
        return "";
    }


    protected String getJsApiActionsEventType() {
        return "";
    }


    // The screen calls this when its web view goes, so the services stop sending to it.
    public void deactivate() {
        for(JsApiService service : _services.values())
            service.deactivate(this);
    }


    private void initializeServices() {
        JSONArray initialUpdate = new JSONArray();
        for(JsApiService service : _services.values()) {
            JSONObject jsonObject = service.activate(this);
            if (jsonObject != null)
                initialUpdate.put(jsonObject);
        }
        sendToBridge(initialUpdate, "_initialize");
    }


    private void processJson(JSONObject object) throws JSONException {
        JSONObject event = object.getJSONObject("event");
        String type = event.getString("type");
        if (type.equals("BridgeInitialized")) {
            this._bridgeLocation = event.getString("bridgeLocation");
        }
        else if (type.equals(getJsApiReadyEventType())) {
            // Stored before initializeServices runs, because sending _initialize calls
            // canSendPartialInput, which reads this version.
            this._apiVersion = Version.fromString(event.getString("version"));
            this._apiId = event.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), this._apiVersion, this._apiId);
            initializeServices();
        }
        else if (type.equals(getJsApiActionsEventType())) {
            JSONArray requests = event.getJSONArray("actions");
            int count = requests.length();
            for (int i = 0; i < count; i++) {
                JsApiAction action = new JsApiAction(requests.getJSONObject(i));
                // Actions for an unregistered destination are dropped without a log.
                if (_services.containsKey(action.getDestination())) {
                    JsApiService service = _services.get(action.getDestination());
                    service.processAction(action);
                }
            }
        }
    }

    // Partial input is supported by bridge API versions newer than 1.0
    private boolean canSendPartialInput() {
        // Computed once and cached: versions such as 1.1 or 2.0 give true, and 1.0 itself gives
        // false.
        if (_canSendPartialInput == null)
            this._canSendPartialInput = this._apiVersion.compareTo(new Version(1, 0)) > 0;

        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray jsonArray, String method) {
            final String messageString = jsonArray.toString();
            if ((canSendPartialInput()) && (messageString.length() > MESSAGE_CHUNK_SIZE)) {
            }
            // WebView must be touched on the UI thread, and callers such as out run elsewhere.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Produces javascript:B.input([...],'_update') for bridge location B; the
                    // array text is inlined as a JavaScript literal and method is quoted.
                    _webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString, method));
                }
            });
    }

    public String getId() {
        return _apiId;
    }

}
