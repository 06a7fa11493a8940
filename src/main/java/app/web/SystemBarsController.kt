/*
 * Draws the status and navigation bar areas as colored views above and below the app content,
 * because the window draws edge to edge with transparent system bars. wrapContent builds the
 * wrapper and sizes the two strips from window insets. applyBarAppearance clears the bar colors
 * and sets icon contrast, and reportState repaints the strips from the current colors. Colors and
 * icon styles live in volatile fields, which are seeded from shared preferences on the first wrap
 * and read on every repaint.
 */
package app.web

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ralrotix.literature.MainActivity
import org.json.JSONObject

class SystemBarsController(@JvmField val activity: MainActivity) {

    /**
     * Preferences are opened lazily, at the latest on the first wrapContent call.
     */
    @JvmField
    val prefs = lazy { activity.getSharedPreferences("system_bar_colors", Context.MODE_PRIVATE) }

    /**
     * Icon style per bar: "auto" chooses by luminance, while "dark" and "light" force the icon
     * shade, as decided in shouldUseDarkIcons.
     */
    @Volatile
    @JvmField
    var topIcons = "auto"
    @Volatile
    @JvmField
    var bottomIcons = "auto"

    /**
     * Packed ARGB color used to paint the matching strip.
     */
    @Volatile
    @JvmField
    var topColor = DEFAULT_BAR_COLOR
    @Volatile
    @JvmField
    var bottomColor = DEFAULT_BAR_COLOR

    private var lastState = ""

    private var bootstrapped = false

    private var topScrim: View? = null
    private var bottomScrim: View? = null
    private var contentLayout: LinearLayout? = null

    fun wrapContent(content: View): LinearLayout {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)

        // Preferences are read only on the first wrap, so later wraps keep whatever colors were
        // set in memory since then.
        if (!bootstrapped) {
            bootstrapped = true
            topColor = prefs.value.getInt(PREF_TOP_COLOR, DEFAULT_BAR_COLOR)
            bottomColor = prefs.value.getInt(PREF_BOTTOM_COLOR, DEFAULT_BAR_COLOR)
            topIcons = prefs.value.getString(PREF_TOP_ICONS, "auto") ?: "auto"
            bottomIcons = prefs.value.getString(PREF_BOTTOM_ICONS, "auto") ?: "auto"
        }

        val top = View(activity)
        val bottom = View(activity)

        val frame = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Both strips start at height 0 and get their real heights from the insets listener;
            // the content takes the remaining space through weight 1.
            addView(top, LinearLayout.LayoutParams(-1, 0))
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(bottom, LinearLayout.LayoutParams(-1, 0))
        }

        // Cutout insets are combined with both bar types, so a display cutout also makes the strip
        // taller.
        ViewCompat.setOnApplyWindowInsetsListener(frame) { _, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or
                    WindowInsetsCompat.Type.navigationBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )

            (top.layoutParams as LinearLayout.LayoutParams).height = bars.top
            (bottom.layoutParams as LinearLayout.LayoutParams).height = bars.bottom

            // Reassigning the same params object is what requests a new layout for the changed
            // height.
            top.layoutParams = top.layoutParams
            bottom.layoutParams = bottom.layoutParams

            top.setBackgroundColor(topColor)
            bottom.setBackgroundColor(bottomColor)

            applyBarAppearance()

            insets
        }

        frame.addOnAttachStateChangeListener(object : android.view.View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: android.view.View) {
                applyBarAppearance()
            }

            override fun onViewDetachedFromWindow(v: android.view.View) {
            }
        })

        contentLayout = frame
        topScrim = top
        bottomScrim = bottom

        JSONObject().put("content", content.javaClass.simpleName)

        reportState()

        return frame
    }

    fun applyBarAppearance() {
        val target = contentLayout ?: return
        // Before attachment there is nothing to style, so the attach listener calls this method
        // again later.
        if (!target.isAttachedToWindow) {
            return
        }

        val window = activity.window
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // The contrast-enforcement setters exist only from Android 10 (Q) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // A true light-appearance flag means dark icons, which matches what shouldUseDarkIcons
        // returns.
        WindowCompat.getInsetsController(window, target)?.apply {
            isAppearanceLightStatusBars = shouldUseDarkIcons(topColor, topIcons)
            isAppearanceLightNavigationBars = shouldUseDarkIcons(bottomColor, bottomIcons)
        }
    }

    fun reportState() {
        topScrim?.setBackgroundColor(topColor)
        bottomScrim?.setBackgroundColor(bottomColor)

        JSONObject()
            .put("probe", false)
            .put("top", formatHex(topColor))
            .put("bottom", formatHex(bottomColor))
            .put("topScrimPx", topScrim?.layoutParams?.height ?: -1)
            .put("bottomScrimPx", bottomScrim?.layoutParams?.height ?: -1)
            .put("attached", contentLayout?.isAttachedToWindow ?: false)

        applyBarAppearance()
    }

    companion object {
        private const val PREF_TOP_ICONS = "top_icons"
        private const val PREF_BOTTOM_ICONS = "bottom_icons"
        private const val PREF_TOP_COLOR = "top"
        private const val PREF_BOTTOM_COLOR = "bottom"
        private const val DEFAULT_BAR_COLOR = -526351

        @JvmStatic
        fun shouldUseDarkIcons(color: Int, style: String): Boolean {
            if (style == "dark") {
                return true
            }

            if (style == "light") {
                return false
            }

            // Auto picks dark icons on bright colors: white (luminance 1.0) gets dark icons and
            // black (0.0) gets light ones.
            return ColorUtils.calculateLuminance(color) > 0.5
        }

        @JvmStatic
        fun normalizeStyle(value: String): String? {
            // Returns the trimmed lowercase form, so " Dark " becomes "dark"; any other value
            // gives null.
            return when (value.trim().lowercase()) {
                "auto", "light", "dark" -> value.trim().lowercase()
                else -> null
            }
        }

        @JvmStatic
        fun parseHexColor(value: String): Int? {
            val token = value.trim().removePrefix("#")

            // Three-digit shorthand doubles each digit, so "#f0a" becomes "ff00aa"; any other
            // length, including 4 or 8 digits, returns null.
            val normalized = when (token.length) {
                3 -> token.map { "$it$it" }.joinToString("")
                6 -> token
                else -> return null
            }

            if (!normalized.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                return null
            }

            // A six-digit value parses to an opaque color with alpha ff.
            return runCatching { Color.parseColor("#$normalized") }.getOrNull()
        }

        @JvmStatic
        fun reportField(field: String, value: String) {
            JSONObject()
                .put("field", field)
                .put("value", value)
        }

        @JvmStatic
        fun formatHex(color: Int): String {
            // Masks off alpha so only RGB is printed: opaque white (-1) prints "#ffffff".
            return String.format("#%06x", color and 0x00ffffff)
        }
    }
}
