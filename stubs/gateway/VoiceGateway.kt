/*
 * Stands in for the voice gateway the app calls at BuildConfig.API_BASE_URL: device registration,
 * invite redemption (refused: a licence check), key status, HTTP and WebSocket transcription,
 * client traces, crash reports, voice diagnostics batches, and the app update manifest and APKs.
 * Served by okhttp3's MockWebServer; speech goes to Debian's pocketsphinx (packages pocketsphinx
 * and pocketsphinx-en-us). Each token has a daily quota of transcriptions.
 *
 * Alone: mvn -q -o test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.gateway.VoiceGatewayKt [-Dgateway.updates=<folder>] [-Dgateway.port=8787]
 * (system properties, not exec.args, which the build's own exec steps would also take).
 * In-process: val base = VoiceGateway(updateFolder).start(); ... close().
 */
package stubs.gateway

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class VoiceGateway(
    /** Holds version.json and the APKs it names; null serves no update. */
    private val updates: File? = null,
    private val dailyQuota: Int = 100,
) : Dispatcher() {
    private val server = MockWebServer()
    private val tokensByDevice = ConcurrentHashMap<String, String>()
    private val used = ConcurrentHashMap<String, Pair<LocalDate, Int>>()
    private val worker = Executors.newCachedThreadPool { r -> Thread(r, "gateway-asr").apply { isDaemon = true } }

    /** Bodies of POST /v1/trace-client and /v1/crash, and the accepted diagnostics batches by batch_id. */
    val traces = CopyOnWriteArrayList<String>()
    val crashes = CopyOnWriteArrayList<String>()
    val diagnostics = ConcurrentHashMap<String, String>()

    /** Starts serving and answers the base URL, e.g. http://127.0.0.1:40123 */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun close() {
        server.shutdown()
        worker.shutdownNow()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.clone().readUtf8()
        return when ("${request.method} ${request.requestUrl?.encodedPath}") {
            "POST /v1/device/register" -> {
                val device = field(body, "device_id") ?: return refuse(400, "bad_request")
                val token = tokensByDevice.computeIfAbsent(device) { UUID.randomUUID().toString() }
                json(200, """{"token":"$token","remaining_today":${remaining(token)}}""")
            }
            // Invite codes are a licence check: every code is refused.
            "POST /v1/invite/redeem" -> refuse(403, "invalid_code")
            "GET /v1/me" -> authorized(request)?.let {
                json(200, """{"active":true,"remaining_today":${remaining(it)},"revoked":false}""")
            } ?: refuse(401, "unauthorized")
            "POST /v1/transcribe" -> transcribe(request)
            "GET /v1/transcribe/stream" -> MockResponse().withWebSocketUpgrade(StreamListener(authorized(request)))
            "POST /v1/trace-client" -> authorized(request)?.let { traces += body; json(200, "{}") }
                ?: refuse(401, "unauthorized")
            "POST /v1/crash" -> { crashes += body; json(200, "{}") }
            "POST /v1/voice-diagnostics" -> authorized(request)?.let { diagnosticsBatch(body) }
                ?: refuse(401, "unauthorized")
            else -> update(request)
        }
    }

    /** The request's Bearer token when the gateway issued it, else null. */
    private fun authorized(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.takeIf { it in tokensByDevice.values }

    private fun remaining(token: String): Int {
        val (day, count) = used[token] ?: return dailyQuota
        return if (day == LocalDate.now()) (dailyQuota - count).coerceAtLeast(0) else dailyQuota
    }

    /** Spends one of the token's transcriptions for today; false once the quota is spent. */
    @Synchronized
    private fun spend(token: String): Boolean {
        if (remaining(token) == 0) return false
        used[token] = LocalDate.now() to dailyQuota - remaining(token) + 1
        return true
    }

    private fun transcribe(request: RecordedRequest): MockResponse {
        val token = authorized(request) ?: return refuse(401, "unauthorized")
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return refuse(400, "audio_invalid")
        val wav = try {
            MultipartReader(request.body.clone(), boundary).use { it.nextPart()?.body?.readByteArray() }
        } catch (e: Exception) {
            null
        } ?: return refuse(400, "audio_invalid")
        val pcm = pcmOf(wav) ?: return refuse(400, "audio_invalid")
        // A stream that reached ready has already spent this round's quota.
        if (request.getHeader("X-Stream-Fallback") != "1" && !spend(token)) return refuse(429, "quota_exceeded")
        return recognize(pcm).fold({ json(200, """{"text":${quote(it.joinToString(" "))}}""") }) {
            refuse(if (it.message == "audio_too_long") 413 else 502, it.message!!)
        }
    }

    /** The PCM of a 16 kHz mono 16-bit WAV, or null for any other audio. */
    private fun pcmOf(wav: ByteArray): ByteArray? {
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
        val le = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var fmt = -1
        while (at + 8 <= wav.size) {
            val size = le.getInt(at + 4)
            when (String(wav, at, 4)) {
                "fmt " -> fmt = at + 8
                "data" -> {
                    if (fmt < 0 || fmt + 16 > wav.size || le.getShort(fmt + 2).toInt() != 1 ||
                        le.getInt(fmt + 4) != 16000 || le.getShort(fmt + 14).toInt() != 16) return null
                    return wav.copyOfRange(at + 8, minOf(wav.size, at + 8 + size))
                }
            }
            if (size < 0) return null
            at += 8 + size + (size and 1)
        }
        return null
    }

    /** pocketsphinx's sentences (one a line) for 16 kHz mono s16le PCM; fails with the error code. */
    private fun recognize(pcm: ByteArray): Result<List<String>> = if (pcm.size > 45 * 32_000) {
        Result.failure(IllegalStateException("audio_too_long"))
    } else runCatching {
        val wav = File.createTempFile("gateway", ".wav")
        try {
            wav.writeBytes(wavHeader(pcm.size) + pcm)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0)
            out.map { it.trim() }.filter { it.isNotEmpty() }
        } finally {
            wav.delete()
        }
    }.recoverCatching { error("upstream_error") }

    private fun wavHeader(size: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + size); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(1); putInt(16000); putInt(32000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(size)
    }.array()

    /**
     * One streamed round: `{"type":"start"}` spends a transcription and answers ready; binary frames
     * are PCM, and while they come the text of everything so far goes out as a partial;
     * `{"type":"stop"}` answers the sentences of the whole recording and done. Failures are
     * `{"type":"error","error":"<code>"}`.
     */
    private inner class StreamListener(private var token: String?) : WebSocketListener() {
        private val pcm = Buffer()
        private var ready = false
        private var stopped = false
        private var partialRunning = false
        private var lastPartial = ""

        override fun onMessage(webSocket: WebSocket, text: String) {
            when (field(text, "type")) {
                "start" -> synchronized(this) {
                    if (ready) return
                    token = token ?: field(text, "token")?.takeIf { it in tokensByDevice.values }
                    val t = token ?: return fail(webSocket, "unauthorized")
                    if (!spend(t)) return fail(webSocket, "quota_exceeded")
                    ready = true
                    webSocket.send("""{"type":"ready"}""")
                }
                "stop" -> synchronized(this) {
                    if (!ready || stopped) return
                    stopped = true
                    val audio = pcm.readByteArray()
                    worker.execute {
                        recognize(audio).onSuccess { sentences ->
                            sentences.forEach { webSocket.send("""{"type":"sentence","text":${quote(it)}}""") }
                            webSocket.send("""{"type":"done"}""")
                        }.onFailure { fail(webSocket, it.message!!) }
                    }
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(this) {
                if (!ready || stopped) return
                pcm.write(bytes)
                if (partialRunning) return
                partialRunning = true
            }
            worker.execute { partial(webSocket) }
        }

        /** Recognizes the audio so far until no more has come in meanwhile. */
        private fun partial(webSocket: WebSocket) {
            while (true) {
                val (audio, size) = synchronized(this) {
                    if (stopped) { partialRunning = false; return }
                    pcm.clone().readByteArray() to pcm.size
                }
                val text = recognize(audio).getOrNull()?.joinToString(" ").orEmpty()
                synchronized(this) {
                    if (stopped) { partialRunning = false; return }
                    if (text.isNotEmpty() && text != lastPartial) {
                        lastPartial = text
                        webSocket.send("""{"type":"partial","text":${quote(text)}}""")
                    }
                    if (pcm.size == size) { partialRunning = false; return }
                }
            }
        }

        private fun fail(webSocket: WebSocket, code: String) {
            webSocket.send("""{"type":"error","error":${quote(code)}}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this) { stopped = true }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this) { stopped = true }
        }
    }

    /** Checks a diagnostics batch as the client builds it and confirms its batch_id. */
    private fun diagnosticsBatch(body: String): MockResponse {
        val id = field(body, "batch_id")
        val sdk = intField(body, "sdk")
        val versionCode = intField(body, "version_code")
        val events = Regex(""""events"\s*:\s*\[(.*)]""", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
            ?.let { Regex(""""(?:[^"\\]|\\.)*"""").findAll(it).count() } ?: 0
        val valid = body.length <= 65_536 && id != null &&
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(id) &&
            sdk in 26..100 && versionCode in 1..100_000 &&
            Regex("""\d{1,3}\.\d{1,3}\.\d{1,3}""").matches(field(body, "version_name") ?: "") && events in 1..80
        if (!valid) return refuse(400, "invalid_batch")
        // A batch sent again keeps its one row.
        diagnostics.putIfAbsent(id!!, body)
        return json(200, """{"ok":true,"batch_id":"$id"}""")
    }

    /** GET /version.json and the APKs it names, from the update folder. */
    private fun update(request: RecordedRequest): MockResponse {
        val name = request.requestUrl?.pathSegments?.singleOrNull()
        val file = if (request.method == "GET" && name != null && (name == "version.json" || name.endsWith(".apk"))) {
            updates?.resolve(name)?.takeIf { it.isFile }
        } else null
        file ?: return refuse(404, "not_found")
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", if (name == "version.json") "application/json" else "application/vnd.android.package-archive")
            .setBody(Buffer().write(file.readBytes()))
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private fun refuse(code: Int, error: String) = json(code, """{"error":${quote(error)}}""")

    private fun field(body: String, key: String): String? =
        Regex(""""$key"\s*:\s*"((?:[^"\\]|\\.)*)"""").find(body)?.groupValues?.get(1)?.replace(Regex("""\\(.)"""), "$1")

    private fun intField(body: String, key: String): Int? =
        Regex(""""$key"\s*:\s*(-?\d+)""").find(body)?.groupValues?.get(1)?.toIntOrNull()

    private fun quote(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}

/** Starts the gateway alone, on -Dgateway.port (default 8787), serving updates from -Dgateway.updates. */
fun main() {
    val gateway = VoiceGateway(System.getProperty("gateway.updates")?.let(::File))
    println("voice gateway stand-in at ${gateway.start(System.getProperty("gateway.port")?.toInt() ?: 8787)}")
    Thread.currentThread().join()
}
