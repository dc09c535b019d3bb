package hk.ixbenex.voiceime.net

import hk.ixbenex.voiceime.BuildConfig
import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.VoiceDiagnosticBatch
import hk.ixbenex.voiceime.ime.parseAppUpdateJson
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * The one gateway address every caller uses: BuildConfig.API_BASE_URL, unless the system property
 * `voiceime.api_base_url` points it elsewhere.
 */
fun apiBaseUrl(): String = System.getProperty("voiceime.api_base_url") ?: BuildConfig.API_BASE_URL

/**
 * voice-gateway client: device registration + invite redemption, key-status check,
 * and multipart transcription. All network I/O runs through an injected [transport]
 * function and returns parsed domain types — never raw wire bodies.
 */
class VoiceImeApi(
  private val baseUrl: String,
  /**
   * Optional fallback origin tried ONLY when a request **never reached the
   * server** (offline / timeout). Any reply the server actually produced —
   * success or a 4xx/5xx — is returned as-is and never triggers the
   * fallback. null/empty = single attempt only.
   */
  private val fallbackUrl: String? = null,
  private val transport: (HttpRequest) -> HttpResponse,
) {
  private fun url(path: String, base: String = baseUrl): String = base.trimEnd('/') + path

  /** Moves [req] from [baseUrl] onto [newBase], keeping its path. */
  private fun rewriteBase(req: HttpRequest, newBase: String): HttpRequest =
    req.copy(url = url(req.url.removePrefix(baseUrl.trimEnd('/')), newBase))

  // Parsers throw on bad/missing fields; exchange maps that to upstream_error.
  /**
   * Returns the gateway's `batch_id` confirmation for a voice diagnostics
   * upload. Callers must only retry after a confirmed match to keep one
   * local batch from becoming two server-side rows.
   */
  fun uploadVoiceDiagnostics(
    token: String,
    batch: VoiceDiagnosticBatch,
  ): ApiResult<Unit> =
    exchange(
      HttpRequest(
        "POST",
        url("/v1/voice-diagnostics"),
        mapOf(
          "Authorization" to "Bearer $token",
          "Content-Type" to "application/json",
        ),
        batch.json().toByteArray(Charsets.UTF_8),
      ),
    ) { body ->
      check(
        jsonBoolean(body, "ok") == true &&
          jsonString(body, "batch_id") == batch.id,
      ) { "Check failed." }
      Unit
    }

  fun register(deviceId: String): ApiResult<RedeemOk> {
    val body = """{"device_id":${quote(deviceId)}}"""
    return exchange(
      HttpRequest("POST", url("/v1/device/register"), mapOf("Content-Type" to "application/json"),
        body.toByteArray(Charsets.UTF_8)),
    ) { RedeemOk(jsonString(it, "token") ?: error("token"), jsonInt(it, "remaining_today") ?: error("remaining_today")) }
  }

  fun redeem(code: String, deviceId: String): ApiResult<RedeemOk> {
    val body = """{"code":${quote(code)},"device_id":${quote(deviceId)}}"""
    return exchange(
      HttpRequest("POST", url("/v1/invite/redeem"), mapOf("Content-Type" to "application/json"),
        body.toByteArray(Charsets.UTF_8)),
    ) { RedeemOk(jsonString(it, "token") ?: error("token"), jsonInt(it, "remaining_today") ?: error("remaining_today")) }
  }

  fun me(token: String): ApiResult<MeOk> =
    exchange(
      HttpRequest("GET", url("/v1/me"), mapOf("Authorization" to "Bearer $token"), null),
    ) { MeOk(jsonBoolean(it, "active") ?: error("active"), jsonInt(it, "remaining_today") ?: error("remaining_today"), jsonBoolean(it, "revoked") ?: error("revoked")) }

  /**
   * Sends one multipart transcription attempt, optionally tagged with a
   * trace id and the stream-fallback marker.
   */
  fun transcribe(
    token: String,
    wav: ByteArray,
    traceId: String? = null,
    streamFallback: Boolean = false,
  ): ApiResult<TranscribeOk> {
    val headers = mutableMapOf(
      "Authorization" to "Bearer $token",
      "Content-Type" to "multipart/form-data; boundary=----voiceime",
    )
    // Set X-Trace-Id when caller has a trace correlation id.
    if (!traceId.isNullOrEmpty()) {
      headers["X-Trace-Id"] = traceId
    }
    if (streamFallback) {
      headers["X-Stream-Fallback"] = "1"
    }
    return exchange(
      HttpRequest("POST", url("/v1/transcribe"), headers, multipartAudio(wav)),
    ) { TranscribeOk(jsonString(it, "text") ?: error("text")) }
  }

  /**
   * GET /version.json. Network failures come back as `offline`/`timeout`
   * results, never as thrown exceptions.
   */
  fun fetchAppUpdate(): ApiResult<AppUpdateInfo> =
    exchange(
      HttpRequest(
        "GET",
        url("/version.json"),
        mapOf("Cache-Control" to "no-cache"),
        null,
      ),
    ) { body ->
      parseAppUpdateJson(body) ?: error("update")
    }

  // Posts a client-side timing beacon for the given trace.
  fun reportClientTrace(
    token: String,
    traceId: String,
    httpMs: Long,
    totalMs: Long,
    error: String?,
  ): ApiResult<Unit> {
    val errFragment = if (error.isNullOrEmpty()) "null" else quote(error)
    val body = buildString {
      append("{\"trace_id\":"); append(quote(traceId))
      append(",\"t_http_ms\":"); append(httpMs)
      append(",\"t_total_ms\":"); append(totalMs)
      append(",\"error\":"); append(errFragment)
      append('}')
    }
    return exchange(
      HttpRequest(
        "POST",
        url("/v1/trace-client"),
        mapOf(
          "Authorization" to "Bearer $token",
          "Content-Type" to "application/json",
        ),
        body.toByteArray(Charsets.UTF_8),
      ),
    ) { Unit }
  }

  // Gateway wraps failure as `{"error":"<code>"}` — prefer the specific code,
  // fall back to `upstream_error` when there is none.
  private fun <T> exchangeOnce(req: HttpRequest, parse: (String) -> T): ApiResult<T> {
    val response = try {
      transport(req)
    } catch (e: SocketTimeoutException) {
      return ApiResult.Err("timeout")
    } catch (e: IOException) {
      return ApiResult.Err("offline")
    }
    if (response.status in 200..299) {
      // A parser that throws on a malformed body maps to upstream_error.
      return try {
        ApiResult.Ok(parse(response.body))
      } catch (e: Exception) {
        ApiResult.Err("upstream_error")
      }
    }
    val code = jsonString(response.body, "error")
    return ApiResult.Err(if (code.isNullOrEmpty()) "upstream_error" else code)
  }

  /**
   * Runs [req] against [baseUrl], retrying on [fallbackUrl] (same path) only
   * when the first attempt came back `offline`/`timeout`.
   */
  private fun <T> exchange(req: HttpRequest, parse: (String) -> T): ApiResult<T> {
    val result = exchangeOnce(req, parse)
    val fallback = fallbackUrl
    if (fallback.isNullOrEmpty()) return result
    val err = result as? ApiResult.Err ?: return result
    if (err.code != "offline" && err.code != "timeout") return result
    return exchangeOnce(rewriteBase(req, fallback), parse)
  }
}
