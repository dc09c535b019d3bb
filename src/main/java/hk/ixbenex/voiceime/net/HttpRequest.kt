package hk.ixbenex.voiceime.net

/** A minimal HTTP request handed to the injected HTTP function. */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
)
