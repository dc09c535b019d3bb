package hk.ixbenex.voiceime.net

/** A minimal HTTP response returned by the injected HTTP function. */
data class HttpResponse(val status: Int, val body: String)
