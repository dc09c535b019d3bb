package hk.ixbenex.voiceime.net

/**
 * User-Agent for every IME → voice-gateway request.
 *
 * Format: "voice-ime/<versionName>".
 */
fun imeUserAgent(): String = "voice-ime/0.4.71"
