package hk.ixbenex.voiceime.net

import org.json.JSONObject

// Field readers for the gateway's flat JSON bodies: the value of [key] when it has the asked
// type, else null (a missing key, another type or a body that is not JSON).

fun jsonString(body: String, key: String): String? =
    runCatching { JSONObject(body).opt(key) as? String }.getOrNull()

fun jsonInt(body: String, key: String): Int? =
    runCatching { JSONObject(body).opt(key) as? Int }.getOrNull()

fun jsonBoolean(body: String, key: String): Boolean? =
    runCatching { JSONObject(body).opt(key) as? Boolean }.getOrNull()

/** [s] as a JSON string literal, quotes included. */
fun quote(s: String): String = JSONObject.quote(s)
