/*
 * One Function1 implementation whose behaviour depends on kind. Kind 0 forwards a reward ad event
 * payload to the page. Kind 1 stringifies the element of a JSONArray at an integer index. Kind 2
 * and any other kind format one entry of a LinkedHashMap or JSONObject as a quoted key, a colon
 * and the stringified value. The captured object must match what the kind casts it to.
 */
package app.bridge;

import app.filesystem.ErrorLogger;

import android.webkit.WebView;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsLambda implements Function1 {
    public final int kind;
    public final Object captured;

    public JsLambda(Object captured,int kind) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object param) {
        switch (kind) {
            case 0:
                JsBridge jsBridge = (JsBridge) this.captured;
                JSONObject payload = (JSONObject) param;
                if (payload == null) throw null;
                // The payload is inlined as JSON text as the single argument of the page's reward
                // ad event function.
                String f = "window.__RalrotixRewardAdEvent(" + payload + ");";
                WebView resolveWebView = (WebView) jsBridge.webViewProvider.invoke();
                if (resolveWebView != null) {
                    // Posted with kind 0 in the same way as replies. The event is dropped when no
                    // WebView is available.
                    resolveWebView.post(new EvaluateJsTask(jsBridge, f, 0));
                }
                return Unit.INSTANCE;
            case 1:
                // JSONArray.opt returns null for an index out of range, so stringify receives null
                // in that case.
                return ErrorLogger.stringify(((JSONArray) this.captured).opt((Integer) param));
            case 2:
                LinkedHashMap obj = (LinkedHashMap) this.captured;
                String key = (String) param;
                if (key == null) throw null;
                // The key is quoted, and the map value is stringified. They are joined with a colon
                // between them.
                return ErrorLogger.quote(key) + ":" + ErrorLogger.stringify(obj.get(key));
            default:
                JSONObject event = (JSONObject) this.captured;
                String name = (String) param;
                if (name == null) throw null;
                // A name that is absent from the object makes opt return null, which is passed to
                // stringify.
                return ErrorLogger.quote(name) + ":" + ErrorLogger.stringify(event.opt(name));
        }
    }
}
