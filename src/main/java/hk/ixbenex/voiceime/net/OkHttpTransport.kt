package hk.ixbenex.voiceime.net

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

internal val sharedOkHttp = OkHttpClient()

/**
 * The [VoiceImeApi] transport over OkHttp: one blocking call per request. Any status comes back as
 * an [HttpResponse]; a network failure throws IOException, a timeout SocketTimeoutException.
 */
fun okHttpTransport(timeoutMs: Int = 15_000): (HttpRequest) -> HttpResponse {
    val client = sharedOkHttp.newBuilder()
        .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .build()
    return { req ->
        val body = req.body?.toRequestBody(req.headers["Content-Type"]?.toMediaTypeOrNull())
        val builder = Request.Builder().url(req.url).method(req.method, body)
        req.headers.forEach { (name, value) -> builder.header(name, value) }
        builder.header("User-Agent", imeUserAgent())
        client.newCall(builder.build()).execute().use { HttpResponse(it.code, it.body?.string().orEmpty()) }
    }
}

/** The multipart body `transcribe` sends: one "audio" part holding [wav], boundary ----voiceime. */
fun multipartAudio(wav: ByteArray): ByteArray {
    val head = "------voiceime\r\n" +
        "Content-Disposition: form-data; name=\"audio\"; filename=\"audio.wav\"\r\n" +
        "Content-Type: audio/wav\r\n\r\n"
    return head.toByteArray(Charsets.UTF_8) + wav + "\r\n------voiceime--\r\n".toByteArray(Charsets.UTF_8)
}
