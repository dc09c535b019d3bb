/*
 * Helpers for continuous Google listening, split into visible segments with a 45-second cap.
 */
@file:JvmName("GoogleSegmentsKt")

package hk.ixbenex.voiceime.ime

import android.speech.SpeechRecognizer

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
