/*
 * A stateless collection of helpers grouped by concern: reading the app's own or another package's
 * signing identity and install metadata, hashing and Base64 encoding, small Android UI and
 * connectivity checks, turning a JSON document into an ad configuration, deciding whether an HTTP
 * response may be cached, and rounding or comparing values. Nothing is shared between calls apart
 * from the ZERO constant that compareNullable returns for identical arguments. closeResource
 * depends on addSuppressedThrowable, so a failure while closing is attached to an exception that
 * is already pending instead of replacing it.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.unit.Dp
import ad.reward.AdConfig
import ad.reward.ByteHexFormatter
import app.filesystem.ErrorLogger
import text.StringUtils
import config.AppInfo
import flags.FeatureFlags
import logging.Logger
import collections.ArrayUtils
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import reflection.ReflectionCache
import platform.ApiLevels
import java.lang.reflect.Method
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object AppUtils {
    /**
     * Returned by compareNullable when both arguments are the same reference.
     */
    const val ZERO = 0

    // Signature ID
    fun getSignatureHash(context: Context, packageName: String?): String {
        // Every failure path yields "": an empty or null name, a package with no signatures, or
        // any Throwable from the lookup, which is logged rather than rethrown.
        if (TextUtils.isEmpty(packageName)) {
            return ""
        } else {
            try {
                val packageManager = context.packageManager
                @SuppressLint("PackageManagerGetSignatures") val packageInfo =
                    packageManager.getPackageInfo(packageName!!, PackageManager.GET_SIGNATURES)
                if (packageInfo.signatures!!.size > 0) {
                    // Only the first signature is used; its bytes go to ErrorLogger.fingerprint,
                    // and that result is returned unchanged.
                    return ErrorLogger.fingerprint(packageInfo.signatures!![0].toByteArray())
                }
            } catch (e: Throwable) {
                ErrorLogger.log(e)
            }
        }
        return ""
    }

    fun buildQueryString(params: HashMap<String?, String?>): String {
        val query = StringBuilder()
        // Iteration follows HashMap order, so pair order in the output is not defined. Pairs whose
        // name or value is null or empty are dropped, and the rest are appended without encoding.
        // For example {a=1, b="", c=3} yields "a=1&c=3" in some order.
        for (name in params.keys) {
            val value = params.get(name)
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                if (query.length != 0) {
                    query.append("&")
                }
                query.append(name).append("=").append(value)
            }
        }
        return query.toString()
    }

    fun sha1Hex(data: ByteArray): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            val hash = digest.digest(data)
            val hexString = StringBuilder()
            for (b in hash) {
                // Each digest byte becomes two lowercase hex digits, giving 40 characters for
                // SHA-1, which are then upper-cased. If the digest is unavailable the error is
                // logged and "" is returned.
                val hex = String.format("%02x", b)
                hexString.append(hex)
            }
            return hexString.toString().uppercase(Locale.getDefault())
        } catch (exception: Exception) {
            ErrorLogger.log(exception)
        }
        return ""
    }

    fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding needs both an active input method and a focused view that is attached to a
        // window, since the window token comes from that view.
        if (inputMethodManager.isActive && activity.currentFocus != null) {
            if (activity.currentFocus!!.windowToken != null) {
                inputMethodManager.hideSoftInputFromWindow(
                    activity.currentFocus!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        // A null context, a failure getting the service, or no active network record all give
        // false. Otherwise the result is true, and the record's connection state is not read.
        val activeNetwork: NetworkInfo?
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            activeNetwork = connectivityManager.activeNetworkInfo
        } catch (t: Throwable) {
            ErrorLogger.log(t)
            return false
        }

        return activeNetwork != null
    }

    fun base64Encode(data: ByteArray): String {
        val binaryData: StringBuilder = StringBuilder()
        val alphabet: String =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        // Works in bits: the loop emits one alphabet character per 6 bits while at least 6 remain,
        // and the tail below handles the 2 or 4 bits left over.
        val bits: Int = data.size * 8

        var value: Byte = 0.toByte()
        var bitsAvailable = 0
        var bitsNeeded = 6
        var sourceIndex = 0
        var consumedBits = 0
        var remainingBits: Int = bits

        // Emits 6 bits per step, carrying leftover bits over into the next byte
        while (remainingBits >= 6) {
            // State after each character: bitsAvailable counts unused low bits of the current
            // byte, and bitsNeeded counts how many of them the next character takes. It cycles
            // (0,6) then (2,4) then (4,2) then (6,0), which is one 3-byte group.
            if (bitsAvailable > 0 && bitsNeeded > 0) {
                val high = (data[sourceIndex].toInt() and 0xff) shl bitsNeeded
                sourceIndex++
                val low = data[sourceIndex].toInt() and 0xff
                bitsAvailable = 8 - bitsNeeded
                value = ((high or (low shr bitsAvailable)) and 0x3f).toByte()
                bitsNeeded = 6 - bitsAvailable
            } else if (bitsAvailable == 0) {
                // Fresh byte: its top 6 bits form the character, and 2 low bits are carried over.
                value = ((data[sourceIndex].toInt() and 0xff) shr (8 - bitsNeeded)).toByte()
                bitsAvailable = 2
                bitsNeeded = 4
            } else if (bitsNeeded == 0) {
                // The last 6 low bits of a byte form the character, which ends a 3-byte group.
                value = (data[sourceIndex].toInt() and 0x3f).toByte()
                bitsAvailable = 0
                bitsNeeded = 6
            }

            binaryData.append(alphabet[value.toInt()])
            consumedBits += 6
            // sourceIndex is recomputed from the total bits consumed, so the increment inside the
            // first branch is overwritten here.
            sourceIndex = consumedBits / 8
            remainingBits = bits - consumedBits
        }

        if (remainingBits > 0) {
            val shift = data.size - 1
            // Leftover low bits of the last byte are shifted left so the character is zero-padded.
            // Example for the single byte 0x4D: the loop emits 0x4D shr 2 = 19 ('T') with 2 bits
            // left, then (0x4D shl 4) and 0x3f = 16 ('Q').
            value = ((data[shift].toInt() shl (6 - remainingBits)) and 0x3f).toByte()
            binaryData.append(alphabet[value.toInt()])
        }

        // Padding count is bits % 3: one byte (8 bits) gives 2, two bytes (16) give 1, three bytes
        // (24) give 0. So 0x4D encodes to "TQ==".
        for (i in 0..<bits % 3) {
            binaryData.append("=")
        }

        return binaryData.toString()
    }

    fun addSuppressedThrowable(exception: Throwable, cause: Throwable) {
        // A throwable is never added as suppressed to itself, because Throwable.addSuppressed
        // rejects self-suppression with an exception.
        if (exception !== cause) {
            val version: Int? = ApiLevels.version
            // A null version is treated like a newer platform. Below 19 the call goes through the
            // cached reflective Method, and it is skipped silently when that Method is null.
            if (version == null || version >= 19) {
                exception.addSuppressed(cause)
            } else {
                val method: Method? = ReflectionCache.addSuppressedMethod
                if (method != null) {
                    method.invoke(exception, cause)
                }
            }
        }
    }

    fun appendValue(sb: StringBuilder, value: Any?, transform: ((Any?) -> CharSequence)?) {
        when {
            transform != null -> sb.append(transform(value))
            // This branch also matches null, because the type check is nullable, so a null value
            // is appended as the text "null" unless a transform is given.
            value is CharSequence? -> sb.append(value as CharSequence?)
            value is Char -> sb.append(value)
            else -> sb.append(value.toString())
        }
    }

    fun base64Decode(base64: String): String {
        // Base64.decode throws IllegalArgumentException on malformed input. The decoded bytes are
        // read as UTF-8, which is Kotlin's default for String(ByteArray).
        val data: ByteArray = Base64.decode(base64, Base64.DEFAULT)
        return String(data)
    }

    fun closeResource(resource: AutoCloseable?, exception: Throwable?) {
        // A null resource is ignored. With no pending exception, a failure during close propagates
        // to the caller.
        resource?.let {
            if (exception == null) {
                when (resource) {
                    is AutoCloseable -> resource.close()
                    is ExecutorService -> {
                        if (resource !== ForkJoinPool.commonPool()) {
                            var terminated = resource.isTerminated
                            if (!terminated) {
                                resource.shutdown()
                                var interrupted = false

                                while (!terminated) {
                                    try {
                                        terminated = resource.awaitTermination(1L, TimeUnit.DAYS)
                                    } catch (interruption: InterruptedException) {
                                        if (!interrupted) {
                                            resource.shutdownNow()
                                            interrupted = true
                                        }
                                    }
                                }

                                if (interrupted) {
                                    Thread.currentThread().interrupt()
                                }
                            }
                        }
                    }

                    is TypedArray -> resource.recycle()
                    is MediaMetadataRetriever -> resource.release()
                    is MediaDrm -> resource.release()
                    else -> Logger.failUnsupported()
                }
            } else {
                // An exception is already pending: close and record any failure as suppressed
                try {
                    // With an exception already in flight, a close failure is attached to it as
                    // suppressed, so the original error is the one that surfaces.
                    resource.close()
                } catch (suppressedThrowable: Throwable) {
                    addSuppressedThrowable(exception, suppressedThrowable)
                }
            }
        }
    }

    fun <T : Comparable<T?>?> compareNullable(v1: T?, v2: T?): Int {
        // The reference check comes first, so identical or both-null arguments return 0 without
        // calling compareTo. Null sorts before any value: (null, x) gives -1 and (x, null) gives
        // 1.
        return if (v1 === v2) {
            ZERO
        } else {
            if (v1 == null) {
                -1
            } else {
                if (v2 == null) {
                    1
                } else {
                    v1!!.compareTo(v2)
                }
            }
        }
    }

    @JvmStatic
    fun parseConfig(j: JSONObject): AdConfig {
        // A missing or non-object "placements" or "options" section becomes an empty object, so
        // every field below falls back to its default instead of failing.
        val p: JSONObject = j.optJSONObject("placements") ?: JSONObject()
        val o: JSONObject = j.optJSONObject("options") ?: JSONObject()
        val gads: Boolean = j.optBoolean("enabled", false)

        return AdConfig(
            configVersion = j.optInt("configVersion", 0),
            vendor = j.optString("vendor", AdConfig.DEFAULT.vendor),
            enabled = gads,
            appId = StringUtils.trim(j.optString("appId", "")).toString(),
            rewardPid = StringUtils.trim(p.optString("reward", "")).toString(),
            interstitialPid = StringUtils.trim(p.optString("interstitial", "")).toString(),
            fullScreenPid = StringUtils.trim(p.optString("fullScreen", "")).toString(),
            splashPid = StringUtils.trim(p.optString("splash", "")).toString(),
            debug = o.optBoolean("debug", false),
            preloadAtLaunch = o.optBoolean("preloadAtLaunch", true),
            adultContentEnabled = o.optBoolean("adultContentEnabled", true),
            personalizedAdsEnabled = o.optBoolean("personalizedAdsEnabled", true),
            loadTimeoutMillis = o.optLong("loadTimeoutMs", 30000L),
            cacheTtlSeconds = j.optLong("cacheTtlSeconds", 3600L),
        )
    }

    fun isCacheable(request: Request, response: Response): Boolean {
        val code: Int = response.code

        when (code) {
            // Any status outside this list is never cacheable, for example 201 or 500.
            200, 203, 204, 300, 301, 302, 307, 308, 404, 405, 410, 414, 501 -> {}
            else -> return false
        }
        if (code == 302 || code == 307) {
            val maxAge: Int = response.cacheControl.maxAgeSeconds
            // Temporary redirects (302 and 307) are cacheable only with explicit freshness: an
            // Expires header, a max-age, or public or private. A bare 302 returns false.
            if (response.header("Expires") == null && maxAge == -1 && !response.cacheControl.isPublic && !response.cacheControl.isPrivate) {
                return false
            }
        }
        // no-store on either the request or the response vetoes caching, even for a listed status.
        if (response.cacheControl.noStore || request.cacheControl.noStore) {
            return false
        }
        return true
    }

    fun maxDp(first: Dp, second: Dp): Dp {
        // Ties return the first argument.
        if (first >= second) return first
        return second
    }

    fun isWriteMethod(method: String): Boolean =
        !(method == "GET" || method == "HEAD")

    @JvmStatic

    fun buildAppInfo(context: Context): AppInfo {
        val pm = context.packageManager
        val pkg = context.packageName

        // 1) PackageInfo + SigningInfo
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        }

        // 2) Signature bytes
        val sigBytes: ByteArray? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = pi.signingInfo
                val apkSigners = signingInfo?.apkContentsSigners
                apkSigners?.let { ArrayUtils.firstOrNull(it) as Signature? }?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                pi.signatures?.let { ArrayUtils.firstOrNull(it) as Signature? }?.toByteArray()
            }

        // 3) packageSignature -> formatted SHA-256 digest of the signature
        val packageSignature: String? = sigBytes?.let {
            val d = MessageDigest.getInstance("SHA-256").digest(it)
            // The SHA-256 digest bytes are joined with ByteHexFormatter(3). When no signer is
            // found the signature field of AppInfo becomes "".
            ArrayUtils.joinToString(d, ByteHexFormatter(3))
        }

        // 4) packageSource -> installerPackageName
        val installerPkg: String? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 (R) a failure of the install-source lookup is swallowed and gives a
                // null installer. A null installer is then passed on as "".
                val r = runCatching {
                    pm.getInstallSourceInfo(pkg).installingPackageName
                }
                r.getOrNull()
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg)
            }

        // 5) limitLength(64)
        val packageSource = StringUtils.limitLength(64, installerPkg ?: "")

        // 6) packageCode
        val packageCode: Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }

        // 7) isDebug -> setFlag("a-00", debug)
        val isDebug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // This runs on every call, so each call records the debuggable flag again under "a-00".
        FeatureFlags.record(0, "a-00", isDebug)

        // 8) AppInfo
        return AppInfo(
            Objects.requireNonNull(pkg),
            packageSignature ?: "",
            packageSource,
            packageCode
        )
    }

    fun roundToInt(d: Double): Int =
        if (d.isNaN()) {
            // NaN is reported through Logger.fail, and 0 is returned if that call returns.
            Logger.fail("Cannot round NaN value.")
            0
        } else if (d > 2.147483647E9) {
            Int.MAX_VALUE
        } else {
            if (d < -2.147483648E9) Int.MIN_VALUE
            else Math.round(d).toInt()
        }

    fun roundFloat(f: Float): Int = if (f.isNaN()) {
        Logger.fail("Cannot round NaN value.")
        0
    } else {
        // Math.round on a Float already saturates at the Int bounds, so no explicit clamp is
        // needed here.
        Math.round(f)
    }

    fun roundToLong(d: Double): Long = if (d.isNaN()) {
        Logger.fail("Cannot round NaN value.")
        0L
    } else {
        // Math.round on a Double saturates at the Long bounds, for example 1.0E19 gives
        // Long.MAX_VALUE.
        Math.round(d)
    }

    /**
     * The set is immutable, and a null element is allowed.
     */
    fun singletonSet(element: Any?): Set<Any?> = Collections.singleton(element)

}
