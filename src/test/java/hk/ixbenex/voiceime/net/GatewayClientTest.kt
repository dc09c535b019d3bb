/*
 * Runs VoiceImeApi and VoiceImeStream against a MockWebServer that replays queued responses in
 * order. The HTTP tests check the multipart transcribe upload, the client trace JSON and the
 * headers. They also check how error statuses, a slow reply and a closed server turn into short
 * error codes. The stream tests script a WebSocket peer that answers start with ready and answers
 * stop with a sentence, done and a normal close. They also check that a refused or dropped
 * connection gives exactly one error frame.
 */
package hk.ixbenex.voiceime.net

import hk.ixbenex.voiceime.audio.WavPcm
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioSystem

/** The gateway client's wire format and failure codes, against a scripted server. */
class GatewayClientTest {
    /**
     * The rule starts the server before each test and shuts it down after.
     */
    @get:Rule val server = MockWebServer()

    /**
     * Each call builds a new client against the server root; timeoutMs goes to the OkHttp
     * transport.
     */
    private fun api(timeoutMs: Int = 3_000) = VoiceImeApi(server.url("/").toString(), transport = okHttpTransport(timeoutMs))

    @Test fun transcribeUploadsTheRecordingAsAWavPartAndTracesAsJson() {
        server.enqueue(MockResponse().setBody("""{"text":"你好"}"""))
        // Responses are served in queue order: the first to transcribe, the second to the trace
        // report.
        server.enqueue(MockResponse().setBody("{}"))
        // 3200 bytes of 16-bit mono at 16000 Hz make 1600 samples, which is 100 ms of audio.
        val pcm = ByteArray(3200) { it.toByte() }
        val wav = WavPcm.encode(16000, pcm)

        // streamFallback = true shows up below as the header X-Stream-Fallback: 1.
        assertEquals(ApiResult.Ok(TranscribeOk("你好")), api().transcribe("tok", wav, "trace-1", streamFallback = true))
        // 120 and 900 become t_http_ms and t_total_ms, and a null error is sent as JSON null.
        assertEquals(ApiResult.Ok(Unit), api().reportClientTrace("tok", "trace-1", 120, 900, null))

        val upload = server.takeRequest()
        assertEquals("/v1/transcribe", upload.path)
        assertEquals("Bearer tok", upload.getHeader("Authorization"))
        assertEquals("voice-ime/0.4.71", upload.getHeader("User-Agent"))
        assertEquals("trace-1", upload.getHeader("X-Trace-Id"))
        assertEquals("1", upload.getHeader("X-Stream-Fallback"))
        // The reader must use the same boundary the client writes; only the first part is read.
        MultipartReader(Buffer().write(upload.body.readByteArray()), "----voiceime").use { reader ->
            val part = reader.nextPart()!!
            assertEquals("form-data; name=\"audio\"; filename=\"audio.wav\"", part.headers["Content-Disposition"])
            val sent = part.body.readByteArray()
            assertArrayEquals(wav, sent)
            // javax.sound parses the WAV header, so the bytes after it must be exactly the PCM
            // that was passed in.
            val format = AudioSystem.getAudioInputStream(ByteArrayInputStream(sent))
            assertEquals(16000f, format.format.sampleRate)
            assertEquals(1, format.format.channels)
            assertEquals(16, format.format.sampleSizeInBits)
            assertArrayEquals(pcm, format.readAllBytes())
        }
        val trace = server.takeRequest()
        assertEquals("/v1/trace-client", trace.path)
        val json = JSONObject(trace.body.readUtf8())
        assertEquals("trace-1", json.getString("trace_id"))
        assertEquals(120, json.getInt("t_http_ms"))
        assertEquals(900, json.getInt("t_total_ms"))
        assertEquals(JSONObject.NULL, json.get("error"))
    }

    @Test fun failuresBecomeTheCodesTheKeyboardShows() {
        server.enqueue(MockResponse().setResponseCode(429).setBody("""{"error":"quota_exceeded"}"""))
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        server.enqueue(MockResponse().setBody("""{"token":"t"}"""))
        server.enqueue(MockResponse().setBody("""{"active":true}""").setHeadersDelay(2, TimeUnit.SECONDS))
        // A 429 with a JSON error field returns that field as the error code.
        assertEquals(ApiResult.Err("quota_exceeded"), api().transcribe("tok", ByteArray(44)))
        // A 502 with a non-JSON body maps to upstream_error.
        assertEquals(ApiResult.Err("upstream_error"), api().me("tok"))
        assertEquals(ApiResult.Err("upstream_error"), api().register("device"))
        // A 300 ms timeout expires against the 2 second header delay.
        assertEquals(ApiResult.Err("timeout"), api(300).me("tok"))
        // The first recorded request is transcribe, and the second is the me call that got the
        // 502.
        assertEquals("/v1/me", server.takeRequest().let { server.takeRequest() }.path)
        // Kept so that a new client can aim at the same address after shutdown; nothing answers
        // there, so the result is offline.
        val gone = server.url("/").toString()
        server.shutdown()
        assertEquals(ApiResult.Err("offline"), VoiceImeApi(gone, transport = okHttpTransport(1_000)).me("tok"))
    }

    @Test fun streamSendsStartAudioAndStopAndPassesEveryFrameOn() {
        val heard = LinkedBlockingQueue<String>()
        // The peer logs text frames by their type and binary frames by their size.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                heard += jsonString(text, "type")!!
                if (heard.last() == "start") webSocket.send("""{"type":"ready"}""")
                if (heard.last() == "stop") {
                    webSocket.send("""{"type":"sentence","text":"早晨"}""")
                    webSocket.send("""{"type":"done"}""")
                    webSocket.close(1000, null)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                heard += "pcm ${bytes.size}"
            }
        }))
        val frames = LinkedBlockingQueue<String>()
        val stream = VoiceImeStream(server.url("/").toString())
        stream.connect("tok", "trace-2") { frames += it }
        // Audio is sent only after the ready frame has arrived.
        assertEquals("ready", jsonString(frames.poll(5, TimeUnit.SECONDS)!!, "type"))
        stream.sendPcm(ByteArray(3200))
        stream.sendStop()
        assertEquals("""{"type":"sentence","text":"早晨"}""", frames.poll(5, TimeUnit.SECONDS))
        assertEquals("""{"type":"done"}""", frames.poll(5, TimeUnit.SECONDS))
        // After the normal close, no frame arrives within 300 ms, not even an error.
        stream.close()
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS))
        // The server saw start, then one 3200-byte binary frame, then stop.
        assertEquals(listOf("start", "pcm 3200", "stop"), heard.toList())
        val upgrade = server.takeRequest()
        assertEquals("/v1/transcribe/stream", upgrade.path)
        assertEquals("Bearer tok", upgrade.getHeader("Authorization"))
    }

    /**
     * Three connections in a row take the three queued responses in order.
     */
    @Test fun aRefusedOrDroppedStreamReportsAnErrorFrame() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized"}"""))
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                // Accepts the upgrade, then closes with code 1011; the client reports this as
                // offline, the same as a cut connection.
                webSocket.close(1011, null)
            }
        }))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // The 401 passes its error field through, while the 1011 close and the dropped connection
        // both give offline.
        for (expected in listOf("unauthorized", "offline", "offline")) {
            val frames = LinkedBlockingQueue<String>()
            VoiceImeStream(server.url("/").toString()).connect("tok", "t") { frames += it }
            val frame = frames.poll(5, TimeUnit.SECONDS)!!
            assertEquals("error", jsonString(frame, "type"))
            assertEquals(expected, jsonString(frame, "error"))
            // Each failure yields one error frame, and no second frame arrives within 200 ms.
            assertNull(frames.poll(200, TimeUnit.MILLISECONDS))
        }
    }
}
