/*
 * Sends actions to a remote gateway over HTTP POST, trying each candidate node from the node
 * registry in turn and then the fallback node, and stopping at the first node that yields a parsed
 * response. For each node, sendToNode builds a JSON envelope of app and device fields, adds the
 * stored token and, when auth is required, an HMAC guard. It then encrypts the canonical JSON
 * natively and posts it as a text body. Success marks the node available, stores login/register
 * session values and strips secrets from the result; failure marks the node unavailable under the
 * registry lock. Each request that is not client.report queues a NetworkEvent, and flushReports
 * drains the queue on a background thread gated by pendingFlush.
 */
package app.endpoint

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.ralrotix.literature.MainActivity
import com.ralrotix.literature.security.NativeSecurityBridge
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import ad.reward.RewardException
import canonical.CanonicalJson
import secure.ByteEncoding
import flags.FeatureFlags
import secure.TokenStore

class SecureGatewayClient(activity: MainActivity, @JvmField val config: ApiEnvironment) {
	@JvmField
	val tokenStore = TokenStore(com.google.gson.internal.bind.TargetHolder(0, 0).apply {
		target = activity.applicationContext.getSharedPreferences("ralrotix_secure_tokens", Context.MODE_PRIVATE)
	})
	@JvmField
	val nodeRegistry = NodeSelector(activity)
	@JvmField
	val context: Context = activity.applicationContext
	@JvmField
	val connectivity = com.google.gson.internal.bind.TargetHolder(0, 0).apply {
		target = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	}
	@JvmField
	val reportQueue = com.ss.android.downloadlib.activity.WebSocketConnectCallback().apply {
		lock = Any()
		storage = ArrayDeque<Any>()
	}
	@JvmField
	val flushLock = Any()
	@JvmField
	val mainHandler = Handler(Looper.getMainLooper())
	@Volatile
	@JvmField
	var pendingTag: String? = null
	@Volatile
	@JvmField
	var pendingFlush = false

	init {
		// Records the root check as a flag; if the native call throws, false is recorded instead.
		FeatureFlags.record(1, "n-01", runCatching { NativeSecurityBridge.INSTANCE.isRooted() }.getOrDefault(false))
	}
	@Volatile
	@JvmField
	var rewardCallback: LazyProvider? = null

	/**
	 * One requestId is shared by every node attempt. The attempted set is keyed by baseUrl, so a
	 * fallback node already tried as a candidate is skipped rather than sent twice.
	 */
	fun request(action: String, data: JSONObject, deathToken: Boolean, h5Version: String?): JSONObject {
		if (action == "ad.reward.start") {
			// Exceptions from the callback are swallowed so the request still goes out.
			try { rewardCallback?.invoke() } catch (ignored: Throwable) {}
		}
		val authRequired = deathToken || action in ApiMethods.allowedMethods
		val requestId = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
		val event = NetworkEvent()
		val attempted = LinkedHashSet<String>()
		val result = try {
			run {
				// 先依次尝试候选节点，全部失败后再尝试默认节点
				for (candidate in nodeRegistry.getCandidateNodes()) {
					sendToNode(
						endpoint = candidate,
						action = action,
						data = data,
						authRequired = authRequired,
						h5Version = h5Version,
						requestId = requestId,
						attempted = attempted,
						event = event
					)?.let { return@run it }
				}
				// The fallback node is used only when no node has been explicitly selected
				// (selectedId is null), and it is read under the registry lock.
				val live = synchronized(nodeRegistry.lock) {
					if (nodeRegistry.selectedId == null) {
						nodeRegistry.nodes.firstOrNull { it.id == nodeRegistry.fallbackId }
					} else {
						null
					}
				}
				if (live != null) {
					sendToNode(live, action, data, authRequired, h5Version, requestId, attempted, event)?.let { return@run it }
				}
				// Reached only when every node tried returned null.
				throw RewardException("当前网络节点均不可用，请在首页查看网络状态")
			}
		} catch (error: Throwable) {
			// The event is queued even on failure, inside runCatching so a queue error cannot
			// replace the original error. client.report is excluded so that sending reports does
			// not create more reports.
			if (action != "client.report") runCatching { reportQueue.addMessage(event.toJson(connectivity.networkType())) }
			throw error
		}
		if (action != "client.report") reportQueue.addMessage(event.toJson(connectivity.networkType()))
		return result
	}

	fun sendToNode(
		endpoint: APIEndpoint,
		action: String,
		data: JSONObject,
		authRequired: Boolean,
		h5Version: String?,
		requestId: String,
		attempted: LinkedHashSet<String>,
		event: NetworkEvent
	): JSONObject? {
		// A duplicate baseUrl returns null without counting an attempt or touching node health.
		if (!attempted.add(endpoint.baseUrl)) return null
		event.attempts++
		event.nodeTag = endpoint.id
		val now = System.currentTimeMillis()
		// ts is in whole seconds; for example, 12_345_678 ms becomes 12_345.
		val envelope = JSONObject()
			.put("v", 1)
			.put("action", action)
			.put("ts", now / 1000L)
			.put("nonce", UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT))
			.put("requestId", requestId)
			.put("appId", config.appId)
			.put("siteId", config.siteId)
			.put("platform", config.platform)
			.put("channel", config.channel)
			.put("deviceId", runCatching { NativeSecurityBridge.INSTANCE.deviceId(context) }.getOrElse {
				// Falls back to ANDROID_ID, then to "unknown", when the native device id call
				// throws.
				Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
			})
			.put("nativeVersion", config.nativeVersion)
			.put("appVersion", context.packageManager.run {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
				else getPackageInfo(context.packageName, 0)
			}.let { info ->
				"${info.versionName.orEmpty().ifBlank { "0" }}(${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()})"
			})
			.put("bridgeVersion", config.bridgeVersion)
			.put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
			.put("deviceName", Build.DEVICE)
			.put("authRequired", authRequired)
			.put("data", data)
		// h5Version is sent only when it is non-empty after trimming.
		h5Version?.trim()?.takeIf { it.isNotEmpty() }?.let { envelope.put("h5Version", it) }
		val url = URL(endpoint.baseUrl.trimEnd('/') + "/api/secure/gateway")
		val signed = JSONObject(envelope.toString())
		tokenStore.prefs.openStored("token")?.takeIf { it.isNotBlank() }?.let { signed.put("token", it) }
		// 需要鉴权时，用 sessionSecret 对动作、时间戳、nonce、token 与数据摘要做 HMAC 签名
		if (authRequired) {
			val secret = tokenStore.prefs.openStored("sessionSecret")?.takeIf { it.isNotBlank() }
				?: throw RewardException("Missing sessionSecret")
			// Hashing the canonical encoding keeps the digest independent of key order; the result
			// is 64 lowercase hex characters.
			val dataJson = CanonicalJson.encode(signed.opt("data") ?: JSONObject())
			val dataSha = MessageDigest.getInstance("SHA-256").digest(dataJson.toByteArray(Charsets.UTF_8))
				.joinToString("") { "%02x".format(it) }
			val ts = if (signed.has("ts")) signed.opt("ts")?.toString() ?: "" else ""
			// Six newline-joined lines, starting with the constant "1". Changing the order or
			// content of any field changes the guard value.
			val guardInput = listOf(
				"1",
				signed.optString("action", ""),
				ts,
				signed.optString("nonce", ""),
				signed.optString("token", ""),
				dataSha
			).joinToString("\n").toByteArray(Charsets.UTF_8)
			val guard = NativeSecurityBridge.INSTANCE.hmacSha256(guardInput, secret)
				?: throw RewardException("sessionGuard generation failed")
			signed.put("sessionGuard", ByteEncoding.encode(guard))
			signed.put("honey", NativeSecurityBridge.INSTANCE.honeyValue(secret))
		}
		// 整包由原生层加密，正文以 TZ2 前缀发送
		val sealed = NativeSecurityBridge.INSTANCE.encryptEnvelope(
			CanonicalJson.encode(signed).toByteArray(Charsets.UTF_8),
			"TZ2".toByteArray(Charsets.UTF_8)
		) ?: throw RewardException("Request encryption failed")
		// The prefix is followed by the encoded sealed bytes.
		val body = "TZ2.s2-and-1." + ByteEncoding.encode(sealed)
		val conn = url.openConnection() as HttpURLConnection
		conn.requestMethod = "POST"
		// 6 s to connect and 14 s to read; a timeout fails only this node.
		conn.connectTimeout = 6000
		conn.readTimeout = 14000
		conn.useCaches = false
		conn.doOutput = true
		conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
		val result = runCatching {
			val parsed = try {
				conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
				val code = conn.responseCode
				// A non-2xx status throws, which fails this node and moves request on to the next
				// one.
				if (code !in 200..299) throw RewardException("Gateway HTTP ${conn.responseCode}")
				val input = conn.inputStream
				val buffer = ByteArrayOutputStream()
				val chunk = ByteArray(8192)
				var total = 0
				while (true) {
					val read = input.read(chunk)
					if (read == -1) break
					total += read
					// The cap is 2 MiB (2,097,152 bytes), checked before writing, so the buffer
					// never grows past it.
					if (total > 2 * 1024 * 1024) throw RewardException("Response too large")
					buffer.write(chunk, 0, read)
				}
				// openResponse turns the raw response text into the JSONObject used below.
				tokenStore.openResponse(String(buffer.toByteArray(), Charsets.UTF_8))
			} catch (error: Throwable) {
				// Disconnects on the error path here and on the success path below.
				conn.disconnect()
				throw error
			}
			conn.disconnect()
			// These steps run inside runCatching, so an exception in saveSession marks this node
			// unavailable even after markAvailable.
			nodeRegistry.markAvailable(endpoint)
			saveSession(action, parsed)
			stripAuthSecrets(action, parsed)
		}
		result.onSuccess { event.outcome = "ok" }
		// 请求失败：记录失败原因，并把该节点标记为不可用
		result.exceptionOrNull()?.let { error ->
			event.outcome = if (generateSequence(error) { it.cause }.any { it is SocketTimeoutException }) "timeout" else "fail"
			synchronized(nodeRegistry.lock) {
				val state = nodeRegistry.health.getOrPut(endpoint.id) { APIEndpointHealth() }
				state.state = AvailabilityState.UNAVAILABLE
				state.latencyMilliseconds = null
				state.checkedAtMilliseconds = System.currentTimeMillis()
				// Clears the active id only in automatic mode and only if this node was the active
				// one.
				if (nodeRegistry.selectedId == null && nodeRegistry.activeId == endpoint.id) {
					nodeRegistry.activeId = null
				}
			}
		}
		// null tells request to try the next node.
		return result.getOrNull()
	}

	// 登录/注册成功后，把 token / sessionSecret / expiresAt 加密后存入令牌存储
	fun saveSession(action: String, response: JSONObject) {
		// Only login and register responses are stored; a missing or blank token or secret leaves
		// the store unchanged.
		if (action != "auth.login" && action != "auth.register") return
		val data = response.optJSONObject("data") ?: return
		val token = data.optString("token")?.takeIf { it.isNotBlank() } ?: return
		val sessionSecret = data.optString("sessionSecret")?.takeIf { it.isNotBlank() } ?: return
		// When expiresAt is absent or null, nothing is written, so any previously stored expiresAt
		// stays.
		val expiresAt = if (data.has("expiresAt") && !data.isNull("expiresAt")) data.optLong("expiresAt") else null
		val writer = (tokenStore.prefs.target as SharedPreferences).edit()
			.putString("token", com.google.gson.internal.bind.TargetHolder.seal(token))
			.putString("sessionSecret", com.google.gson.internal.bind.TargetHolder.seal(sessionSecret))
		if (expiresAt != null) writer.putString("expiresAt", com.google.gson.internal.bind.TargetHolder.seal(expiresAt.toString()))
		// apply writes asynchronously, so a read straight after may see the old values.
		writer.apply()
		// 仅注册后，延时 45-150 秒投递一次后续任务
		if (action == "auth.register") {
			// An inclusive range in milliseconds; the same delay value is also passed to the task.
			val delay = (45000L..150000L).random()
			mainHandler.postDelayed(com.sigmob.sdk.videoplayer.DelayedTask(2, delay, this), delay)
		}
	}

	fun flushReports() {
		synchronized(flushLock) {
			// This method only sets pendingFlush and never clears it, so while it is set no new
			// report thread starts.
			if (pendingFlush) return
			val empty = synchronized(reportQueue.lock) { (reportQueue.storage as ArrayDeque<*>).isEmpty() }
			if (empty) return
			pendingFlush = true
		}
		Thread(ReportTask(this, 0)).start()
	}

	companion object {
		// 登录/注册响应交给调用方前，去掉其中的 token / sessionSecret
		@JvmStatic
		fun stripAuthSecrets(action: String, params: JSONObject): JSONObject {
			if (action != "auth.login" && action != "auth.register") return params
			// The string round-trip builds a separate object, so removing keys does not alter the
			// caller's params.
			val copy = JSONObject(params.toString())
			copy.optJSONObject("data")?.let { inner ->
				inner.remove("token")
				inner.remove("sessionSecret")
				// Both key spellings are removed.
				inner.remove("session_secret")
			}
			return copy
		}
	}
}
