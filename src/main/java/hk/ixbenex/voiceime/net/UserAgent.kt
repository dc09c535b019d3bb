package hk.ixbenex.voiceime.net

import hk.ixbenex.voiceime.BuildConfig

/**
 * User-Agent for every IME → voice-gateway request.
 *
 * Format: "voice-ime/<versionName>".
 */
fun imeUserAgent(): String = "voice-ime/${BuildConfig.VERSION_NAME}"
