/*
 * Exposes the sign-in state and session token to the JavaScript side, and lets it request the
 * sign-in screen. onActivate subscribes to the provider's authentication signal, and also to its
 * token signal when the provider is an EntitlementService, so each change is pushed through
 * sendUpdate. Both the pushes and the init payload are built by getUpdateJson. That method reads
 * the token and user name only from an EntitlementService and sends empty strings otherwise.
 */
package pl.evdedex.avanti.google.play.jsapi;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.LibraryActivity;
import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.auth.AuthenticationProvider;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.signal.Signal;

@Singleton
public class AuthenticationApi extends JsApiService
{
    private AuthenticationProvider _authenticationProvider;
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider)
    {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName()
    {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate()
    {
        // Pushes use a null path, which org.json drops from the payload, so these updates carry
        // only the "update" object.
        _authenticationChangedHandler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean newAuthenticationState)
            {
                try
                {
                    sendUpdate(getUpdateJson(null, newAuthenticationState));
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        if (_authenticationProvider instanceof EntitlementService)
        {
            _tokenChangedHandler = new Signal.Handler<String>()
            {
                @Override
                public void onDispatch(String newToken)
                {
                    try
                    {
                        // The dispatched token is not used; getUpdateJson re-reads it from the
                        // service and, with a null state, sends only the token field.
                        sendUpdate(getTokenUpdateJson(null));
                    }
                    catch (JSONException e)
                    {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };
            ((EntitlementService) _authenticationProvider).getTokenChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject payload = null;
        try
        {
            // Unlike the pushes, the init payload names this service in "path" and always includes
            // the current sign-in state.
            payload = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return payload;
    }

    @Override
    protected void call(JsApiAction jsApiAction)
    {
        try
        {
            String method = jsApiAction.data.getString("method");
            if (method.equals("displaySignIn"))
            {
                // Users who are already signed in get nothing, and any other method name is
                // ignored here without a warning.
                if (!_authenticationProvider.isAuthenticated())
                {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    // The screen is shown only when the foreground activity is a LibraryActivity,
                    // and showAuthentication is posted with runOnUiThread because Android views
                    // must be touched on the main thread.
                    if (currentActivity instanceof LibraryActivity)
                    {
                        currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // A missing "method" key ends here, and the action is ignored.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String path) throws JSONException
    {
        return getUpdateJson(path, null);
    }

    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException
    {
        String userName = null;
        String token = null;

        JSONObject payload = new JSONObject();
        JSONObject update = new JSONObject();
        if (_authenticationProvider instanceof EntitlementService)
        {
            EntitlementService eds = (EntitlementService) _authenticationProvider;
            token = eds.getToken();
            userName = eds.getUserName();
        }
        payload.put("path", path);

        // A null state marks a token-only update. For example, state true, user name null and
        // token "t" give {"update": {"isUserAuthenticated": true, "userName": "", "token": "t"}},
        // plus the path when it is non-null; state null gives {"update": {"token": "t"}}.
        if (isAuthenticated != null)
        {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", userName == null ? "" : userName);
        }

        update.put("token", token == null ? "" : token);
        payload.put("update", update);
        return payload;
    }
}
