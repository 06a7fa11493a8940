/*
 * Applies system bar settings sent as four optional strings: the top and bottom bar colors in hex,
 * and the top and bottom icon styles. Every non-null argument is validated first, and a value that
 * fails is reported and returns null with nothing changed. Otherwise the valid values overwrite
 * the controller's fields, all four current settings are saved to shared preferences, and a redraw
 * is posted to the UI thread. The result carries both colors as hex strings.
 */
package app.web;

import android.content.SharedPreferences;

import analytics.Analytics;
import app.result.Param;

import com.ralrotix.literature.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function4;

import org.json.JSONObject;

public final class NavBarConfigSaver implements Function4 {
    public final MainActivity activity;

    public NavBarConfigSaver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object topValue, Object bottomValue, Object topIconsValue, Object bottomIconsValue) {
        try {
            MainActivity mainActivity = this.activity;
            // Null means the field was not sent, and the field keeps its current value.
            String top = (String) topValue;
            String bottom = (String) bottomValue;
            String topIcons = (String) topIconsValue;
            String bottomIcons = (String) bottomIconsValue;
            SystemBarsController systemBarsController = mainActivity.contentWrapper;
            // Summary of the received arguments; the object itself is not used.
            new JSONObject().put("top", top != null ? top : "(未传)").put("bottom", bottom != null ? bottom : "(未传)").put("topIcons", topIcons != null ? topIcons : "(未传)").put("bottomIcons", bottomIcons != null ? bottomIcons : "(未传)");
            List entries = Analytics.events;
            Integer topColor = top != null ? SystemBarsController.parseHexColor(top) : null;
            // A non-null value that does not parse is invalid, and the remaining fields are not
            // checked.
            if (top != null && topColor == null) {
                SystemBarsController.reportField("top", top);
                return null;
            }
            Integer bottomColor = bottom != null ? SystemBarsController.parseHexColor(bottom) : null;
            if (bottom != null && bottomColor == null) {
                SystemBarsController.reportField("bottom", bottom);
                return null;
            }
            String normalizedTopIcons = topIcons != null ? SystemBarsController.normalizeStyle(topIcons) : null;
            if (topIcons != null && normalizedTopIcons == null) {
                SystemBarsController.reportField("topIcons", topIcons);
                return null;
            }
            String normalizedBottomIcons = bottomIcons != null ? SystemBarsController.normalizeStyle(bottomIcons) : null;
            if (bottomIcons != null && normalizedBottomIcons == null) {
                SystemBarsController.reportField("bottomIcons", bottomIcons);
                return null;
            }
            // Assignments start only after all four checks pass, so a bad field never leaves a
            // partial update.
            if (topColor != null) {
                systemBarsController.topColor = topColor.intValue();
            }
            if (bottomColor != null) {
                systemBarsController.bottomColor = bottomColor.intValue();
            }
            if (normalizedTopIcons != null) {
                systemBarsController.topIcons = normalizedTopIcons;
            }
            if (normalizedBottomIcons != null) {
                systemBarsController.bottomIcons = normalizedBottomIcons;
            }
            ((SharedPreferences) systemBarsController.prefs.getValue()).edit().putInt("top", systemBarsController.topColor).putInt("bottom", systemBarsController.bottomColor).putString("top_icons", systemBarsController.topIcons).putString("bottom_icons", systemBarsController.bottomIcons).apply();
            // The redraw is posted to the UI thread so that view updates happen there.
            systemBarsController.activity.runOnUiThread(new androidx.compose.material.ripple.BarsRedrawTask(systemBarsController, 17));
            String topHex = SystemBarsController.formatHex(systemBarsController.topColor);
            String bottomHex = SystemBarsController.formatHex(systemBarsController.bottomColor);
            // Returns the colors now in effect, including any kept from before.
            return new Param(topHex, bottomHex);
        } catch (Throwable th) {
            // Checked exceptions, such as JSONException from building the summary object, leave
            // here unchecked.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
