/*
 * Base for named services that push JSON state to pages through any number of mediators at once. A
 * mediator calls activate when its page is ready and deactivate when it leaves. Only the first
 * activation runs onActivate, where subclasses hook up their listeners, and later ones just
 * rebuild the init payload. sendUpdate fans each update out to every registered mediator, and
 * processAction splits incoming actions between the add and call hooks.
 */
package pl.evdedex.avanti.google.play.jsapi;

import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;

public abstract class JsApiService {
    protected boolean _active = false;
    /**
     * Copy-on-write so the loop in sendUpdate is not disturbed by mediators being added or removed
     * during it.
     */
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

    public abstract String getName();


    protected abstract JSONObject getInitJson();


    // The init payload of a service that sends nothing but its name.
    protected JSONObject getPathJson() {
        try {
            return new JSONObject().put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            return null;
        }
    }


    public JSONObject onActivate() {
        return getInitJson();
    }


    public JSONObject activate(JsApiMediator jsApiMediator) {
        JSONObject initialUpdate = null;
        _mediators.add(jsApiMediator);
        // _active is never reset, so onActivate runs once per service instance, even after every
        // mediator has deactivated.
        if (!_active) {
            _active = true;
            initialUpdate = onActivate();
        }
        else {
            initialUpdate = getInitJson();
        }
        return initialUpdate;
    }


    public void deactivate(JsApiMediator jsApiMediator) {
        _mediators.remove(jsApiMediator);
    }


    public void processAction(JsApiAction request) {
        if (request.action.equals("add")) {
            add(request);
        }
        else if (request.action.equals("call")) {
            call(request);
        }
        else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", request.action);
        }
    }

    protected void add(JsApiAction request) {
    }

    protected void call(JsApiAction request) {
    }


    protected void sendUpdate(JSONObject jsonObject) {
        sendUpdate(jsonObject, null);
    }


    protected void sendUpdate(JSONObject jsonObject, String subPath) {
        if (_active) {
            String serviceName = getName();
            // For example, name libraryService with subPath folioMap gives
            // libraryService.folioMap, while a null or empty subPath sends to the bare name;
            // nothing is sent before the first activation.
            String destination = (!Strings.isNullOrEmpty(subPath)) ? serviceName + "." + subPath : serviceName;
            for(JsApiMediator mediator : _mediators)
                mediator.sendJsonUpdate(jsonObject, destination);
        }
    }
}
