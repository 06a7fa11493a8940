/*
 * Serializes endpoint lists to a JSON array string and validates endpoint lists and versioned
 * updates arriving as JSON. validateUpdate checks the root object and its version, then passes the
 * endpoints array to parseEndpoints, which stops at the first bad item and reports a reason code.
 */
package app.endpoint

import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object EndpointJson {
    /**
     * Writes each endpoint as an object with id, name, baseUrl and the kind's label, keeping list
     * order; an empty list gives "[]".
     */
    @JvmStatic
    fun toJson(endpoints: List<APIEndpoint>): String {
        val array = JSONArray()
        endpoints.forEach { endpoint ->
            array.put(
                JSONObject()
                    .put("id", endpoint.id)
                    .put("name", endpoint.name)
                    .put("baseUrl", endpoint.baseUrl)
                    .put("kind", endpoint.kind.label),
            )
        }
        return array.toString()
    }

    @JvmStatic
    fun parseEndpoints(
        array: JSONArray,
        builtinIds: Set<String>,
    ): EndpointValidation {
        // Checked before any item is read, so six valid entries are still rejected; an empty array
        // passes and yields no endpoints.
        if (array.length() > 5) return EndpointValidation(reason = "too-many-endpoints")
        val ids = linkedSetOf<String>()
        val endpoints = mutableListOf<APIEndpoint>()
        for (index in 0 until array.length()) {
            // Any failing check returns at once with no endpoints, so one bad item rejects the
            // whole list.
            val item = array.opt(index) as? JSONObject ?: return EndpointValidation(reason = "invalid-json")
            val id = item.opt("id") as? String ?: return EndpointValidation(reason = "invalid-id")
            if (!idPattern.matches(id)) return EndpointValidation(reason = "invalid-id")
            // A repeated id fails here, before the builtin-conflict check runs.
            if (!ids.add(id)) return EndpointValidation(reason = "duplicate-id")
            if (id in builtinIds) return EndpointValidation(reason = "builtin-id-conflict")
            // Only these exact lowercase strings are accepted; a missing or non-string kind falls
            // to the else branch.
            val kind = when (item.opt("kind") as? String) {
                "primary" -> EndpointKind.PRIMARY
                "fallback" -> EndpointKind.FALLBACK
                else -> return EndpointValidation(reason = "invalid-kind")
            }
            val baseUrl = item.opt("baseUrl") as? String ?: return EndpointValidation(reason = "invalid-base-url")
            // Every 13-byte slice of the URL is hashed and compared with the blocked origin digests.
            val urlBytes = baseUrl.toByteArray(Charsets.UTF_8)
            if (urlBytes.size >= 13) {
                val digest = MessageDigest.getInstance("SHA-256")
                // Slides one byte at a time, so a 20-byte URL yields 8 slices; digest() resets the
                // instance after each call, letting it be reused.
                for (start in 0..urlBytes.size - 13) {
                    val originDigest = digest
                        .digest(urlBytes.copyOfRange(start, start + 13))
                        .joinToString("") { "%02x".format(it) }
                    if (originDigest in forbiddenOriginDigests) return EndpointValidation(reason = "forbidden-origin")
                }
            }
            val parsed = runCatching { URI(baseUrl) }.getOrNull()
            if (
                !baseUrl.startsWith("http://") && !baseUrl.startsWith("https://") ||
                parsed == null ||
                parsed.host.isNullOrBlank() ||
                !parsed.rawPath.isNullOrEmpty() ||
                parsed.rawQuery != null ||
                parsed.rawFragment != null ||
                parsed.rawUserInfo != null
            ) {
                return EndpointValidation(reason = "invalid-base-url")
            }
            endpoints += APIEndpoint(
                id = id,
                name = (item.opt("name") as? String)?.takeIf { it.isNotBlank() } ?: id,
                baseUrl = baseUrl,
                kind = kind,
            )
        }
        return EndpointValidation(endpoints = endpoints)
    }

    /**
     * Failure results carry no version and no endpoints, whatever stage rejected the input.
     */
    @JvmStatic

    fun validateUpdate(
        json: String,
        currentVersion: Int,
        builtinIds: Set<String>,
    ): DynamicEndpointUpdateValidation {
        val root = runCatching { JSONObject(json) }.getOrNull()
            ?: return DynamicEndpointUpdateValidation(false, "invalid-json", null, emptyList())
        // Accepts whole numbers from 1 to Int.MAX_VALUE in any numeric form, e.g. 3.0 becomes 3,
        // while 2.5, 0 or a string fail.
        val version = (root.opt("version") as? Number)
            ?.toDouble()
            ?.takeIf { it == it.toLong().toDouble() && it >= 1.0 && it <= Int.MAX_VALUE.toDouble() }
            ?.toInt()
            ?: return DynamicEndpointUpdateValidation(false, "invalid-version", null, emptyList())
        // An update must be strictly newer: a version equal to the current one is also invalid.
        if (version <= currentVersion) {
            return DynamicEndpointUpdateValidation(false, "invalid-version", null, emptyList())
        }
        val endpointArray = root.opt("endpoints") as? JSONArray
            ?: return DynamicEndpointUpdateValidation(false, "invalid-json", null, emptyList())
        val validation = parseEndpoints(endpointArray, builtinIds)
        validation.reason?.let {
            return DynamicEndpointUpdateValidation(false, it, null, emptyList())
        }
        return DynamicEndpointUpdateValidation(true, "accepted", version, validation.endpoints)
    }

    /**
     * One to 32 characters, lowercase letters, digits, underscore or hyphen only.
     */
    private val idPattern = Regex("^[a-z0-9_-]{1,32}$")

    private val forbiddenOriginDigests = setOf(
        "" + "b7564" + "6fe5a61" + "8356e" + "f075fe" + "dd8ef00" + "1c0572" + "aa" + "f1" +
            "b7f1f9" + "fc7d5b" + "5838" + "81" + "2e" + "18f" + "c",
    )
}
