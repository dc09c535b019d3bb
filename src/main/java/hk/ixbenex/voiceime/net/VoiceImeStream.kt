package hk.ixbenex.voiceime.net

import hk.ixbenex.voiceime.ime.StreamClientEvent
import hk.ixbenex.voiceime.ime.parseStreamJson
import hk.ixbenex.voiceime.ime.streamUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import java.net.SocketTimeoutException

/**
 * The streaming dictation socket at [streamUrl] of [baseUrl]. On open it sends the `start` frame;
 * every text frame from the server goes to onMessage as it came. The callback is also the only
 * failure channel: a socket that fails, or closes before `done` or `error`, is reported as an
 * error frame. Nothing is reported after [close].
 */
class VoiceImeStream(private val baseUrl: String) {
    @Volatile private var socket: WebSocket? = null
    // Set once a terminal frame was passed on, or the client closed the socket itself.
    @Volatile private var ended = false

    fun connect(token: String, traceId: String, onMessage: (String) -> Unit) {
        val request = Request.Builder()
            .url(streamUrl(baseUrl))
            .header("Authorization", "Bearer $token")
            .header("X-Trace-Id", traceId)
            .header("User-Agent", imeUserAgent())
            .build()
        socket = sharedOkHttp.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"type":"start","sample_rate":16000,"channels":1,"format":"pcm_s16le"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (ended) return
                val event = parseStreamJson(text)
                if (event is StreamClientEvent.Done || event is StreamClientEvent.Error) ended = true
                onMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                fail(onMessage, "offline")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = when {
                    response == null -> if (t is SocketTimeoutException) "timeout" else "offline"
                    response.code == 401 -> "unauthorized"
                    else -> runCatching { response.body?.string() }.getOrNull()
                        ?.let { jsonString(it, "error") } ?: "upstream_error"
                }
                fail(onMessage, code)
            }
        })
    }

    private fun fail(onMessage: (String) -> Unit, code: String) {
        if (ended) return
        ended = true
        onMessage("""{"type":"error","error":${quote(code)}}""")
    }

    fun sendPcm(chunk: ByteArray) {
        socket?.send(chunk.toByteString())
    }

    fun sendStop() {
        socket?.send("""{"type":"stop"}""")
    }

    fun close() {
        ended = true
        val ws = socket ?: return
        socket = null
        try {
            if (!ws.close(1000, null)) ws.cancel()
        } catch (_: RuntimeException) {
            ws.cancel()
        }
    }
}
