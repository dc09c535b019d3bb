/*
 * Accumulates trimmed final segments. It compares each new cumulative result against them with
 * whitespace ignored, to extract only the unseen suffix.
 */
package hk.ixbenex.voiceime.ime

import android.speech.SpeechRecognizer

/** Joins finalized Google recognition segments. */
class GoogleSegments {
    private val parts = mutableListOf<String>()

    val text: String get() = parts.joinToString(separator = "")

    fun add(value: String) {
        if (value.isNotBlank()) parts += value.trim()
    }

    fun clear() = parts.clear()

    /**
     * Returns the new final suffix for cumulative or overlapping Google results, or null when
     * [value] is already committed.
     */
    fun terminal(value: String?): String? {
        val next = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val compactNext = next.filterNot(Char::isWhitespace)
        val compactText = text.filterNot(Char::isWhitespace)
        if (compactText.isEmpty()) return next
        // Returns null when next equals everything joined or just the last segment, so repeats are
        // dropped.
        if (compactNext == compactText || compactNext == parts.last().filterNot(Char::isWhitespace)) return null
        if (!compactNext.startsWith(compactText)) return next

        // Counts non-space characters to find where the committed prefix ends. For example, text
        // 你好 and next 你好 世界 stop at index 1 and return 世界.
        var seen = 0
        next.forEachIndexed { i, c ->
            if (!c.isWhitespace()) seen++
            if (seen == compactText.length) {
                return next.substring(i + 1).trim().takeIf(String::isNotEmpty)
            }
        }
        return null
    }
}

/*
 * Helpers for continuous Google listening, split into visible segments with a 45-second cap.
 */

/**
 * Minimum segmented-listening length for Google SpeechRecognizer; only offered from API 33.
 */
fun googleSegmentedMinimumMs(sdk: Int) = if (sdk >= 33) 45_000 else null

/** Closes one visible Google result run without finalizing the continuous round. */
fun finishGoogleSegment(state: GoogleCapture, final: String?): Pair<GoogleCapture, String?> {
    if (state.phase == GoogleCapturePhase.Idle) return state to null
    val result = final?.trim()?.takeIf(String::isNotEmpty)
    // Unlike finishGoogleCapture, this keeps the phase and never falls back to the partial.
    return if (result == null) state to null else state.copy(partial = "") to result
}

fun googleSegmentedEarlyEnd(requested: Boolean, held: Boolean, error: Int) =
    requested && held && (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
        error == SpeechRecognizer.ERROR_NO_MATCH)

/**
 * startedAt 0 means not started, and a clock before the start never counts; start 1000 with now
 * 46000 hits the limit.
 */
fun googleSegmentedReachedLimit(startedAt: Long, now: Long) =
    startedAt > 0 && now >= startedAt && now - startedAt >= GOOGLE_MAX_SECONDS * 1_000L

const val GOOGLE_MAX_SECONDS = 45
