package hk.ixbenex.voiceime.ime

import java.util.Base64

/** One dictated text as a diagnostics line records it. */
data class VoiceTranscript(
    val at: Long,
    val session: String,
    val segment: Int,
    val source: String,
    val kind: String,
    val committed: Boolean,
    val truncated: Boolean,
    val text: String,
)

/** Longest text kept in a transcript line, in chars. */
private const val TRANSCRIPT_MAX_CHARS = 160

private val transcriptPattern = Regex(
    """(\d{1,13}) v\d{1,3}\.\d{1,3}\.\d{1,3} VoiceText s=(\S+) seg=(\d{1,4}) source=([a-z]{1,16}) """ +
        """kind=([a-z]{1,16}) committed=([01]) truncated=([01]) text=([A-Za-z0-9_-]*)""",
)

/**
 * A transcript diagnostics line. The text is URL-safe Base64, so the line holds no quote,
 * backslash or control char and pastes into the upload JSON as it is.
 */
fun voiceTranscriptLine(
    at: Long,
    version: String,
    session: String,
    segment: Int,
    source: String,
    kind: String,
    committed: Boolean,
    text: String,
): String {
    val truncated = text.length > TRANSCRIPT_MAX_CHARS
    val kept = if (truncated) text.take(TRANSCRIPT_MAX_CHARS) else text
    val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(kept.toByteArray(Charsets.UTF_8))
    return "$at v$version VoiceText s=$session seg=$segment source=$source kind=$kind " +
        "committed=${if (committed) 1 else 0} truncated=${if (truncated) 1 else 0} text=$encoded"
}

/** The transcript in [line], or null when it is not a well-formed transcript line. */
fun parseVoiceTranscript(line: String): VoiceTranscript? {
    val g = transcriptPattern.matchEntire(line)?.groupValues ?: return null
    if (!diagnosticUuid.matches(g[2])) return null
    val text = runCatching { String(Base64.getUrlDecoder().decode(g[8]), Charsets.UTF_8) }.getOrNull()
        ?: return null
    return VoiceTranscript(
        g[1].toLong(), g[2], g[3].toInt(), g[4], g[5], g[6] == "1", g[7] == "1", text,
    )
}
