/*
 * Turns Android SpeechRecognizer outcomes into decisions: error codes become short reason strings,
 * the first non-blank result is taken, the most preferred installed recognizer package is chosen,
 * and an error is mapped to a fallback step. All functions are pure, and the caller passes in what
 * has been tried and whether listening is still wanted.
 */
package hk.ixbenex.voiceime.ime

import android.speech.SpeechRecognizer

internal const val GOOGLE_SPEECH_LANGUAGE = "zh-HK"

internal const val GOOGLE_ERR_NETWORK_TIMEOUT = SpeechRecognizer.ERROR_NETWORK_TIMEOUT
internal const val GOOGLE_ERR_NETWORK = SpeechRecognizer.ERROR_NETWORK
internal const val GOOGLE_ERR_AUDIO = SpeechRecognizer.ERROR_AUDIO
internal const val GOOGLE_ERR_SERVER = SpeechRecognizer.ERROR_SERVER
internal const val GOOGLE_ERR_CLIENT = SpeechRecognizer.ERROR_CLIENT
internal const val GOOGLE_ERR_SPEECH_TIMEOUT = SpeechRecognizer.ERROR_SPEECH_TIMEOUT
internal const val GOOGLE_ERR_NO_MATCH = SpeechRecognizer.ERROR_NO_MATCH
internal const val GOOGLE_ERR_BUSY = SpeechRecognizer.ERROR_RECOGNIZER_BUSY
internal const val GOOGLE_ERR_INSUFFICIENT_PERMISSIONS =
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
internal const val GOOGLE_ERR_TOO_MANY_REQUESTS = SpeechRecognizer.ERROR_TOO_MANY_REQUESTS
internal const val GOOGLE_ERR_SERVER_DISCONNECTED = SpeechRecognizer.ERROR_SERVER_DISCONNECTED
internal const val GOOGLE_ERR_LANGUAGE_NOT_SUPPORTED = SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
internal const val GOOGLE_ERR_LANGUAGE_UNAVAILABLE = SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
internal const val GOOGLE_ERR_CANNOT_CHECK_SUPPORT = SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT

/**
 * Recognition languages in order of preference: Cantonese variants first, then the broad
 * Traditional Chinese fallback.
 */
internal fun googleSpeechLanguages(): List<String> = listOf(
    GOOGLE_SPEECH_LANGUAGE,
    "yue-HK",
    "yue-Hant-HK",
    "zh-TW",
)

/** Recognizer packages in order of preference. */
internal val GOOGLE_RECOGNIZER_PACKAGES = listOf(
    "com.google.android.googlequicksearchbox",
    "com.google.android.tts",
    "com.google.android.as",
)

/**
 * Any code not listed, such as ERROR_SERVER or ERROR_TOO_MANY_REQUESTS, becomes "upstream_error".
 */
internal fun googleSpeechErrorCode(code: Int): String = when (code) {
    GOOGLE_ERR_NETWORK_TIMEOUT,
    GOOGLE_ERR_NETWORK,
    -> "offline"

    GOOGLE_ERR_AUDIO,
    GOOGLE_ERR_CLIENT,
    -> "audio_invalid"

    GOOGLE_ERR_SPEECH_TIMEOUT,
    GOOGLE_ERR_NO_MATCH,
    -> "empty"

    GOOGLE_ERR_BUSY -> "busy"

    GOOGLE_ERR_INSUFFICIENT_PERMISSIONS -> "no_permission"

    GOOGLE_ERR_LANGUAGE_NOT_SUPPORTED,
    GOOGLE_ERR_LANGUAGE_UNAVAILABLE,
    GOOGLE_ERR_CANNOT_CHECK_SUPPORT,
    -> "google_unavailable"

    else -> "upstream_error"
}

/**
 * Null counts as empty; e.g. [" ", " hi "] gives "hi", and an all-blank list gives null.
 */
internal fun googleSpeechBestText(results: List<String>?): String? =
    results.orEmpty()
        .firstOrNull { it.isNotBlank() }
        ?.trim()

/**
 * Preference follows GOOGLE_RECOGNIZER_PACKAGES, not the order of the input list.
 */
internal fun googleSpeechPreferredPackage(available: List<String>): String? {
    val availableSet = available.toHashSet()
    return GOOGLE_RECOGNIZER_PACKAGES.firstOrNull { it in availableSet }
}

internal fun googleSpeechFallback(
    errorCode: Int,
    stillWantListen: Boolean,
    usedExplicitComponent: Boolean,
    triedDefault: Boolean,
    hasMoreLanguages: Boolean,
): GoogleSpeechFallback = when {
    // Rules run in order: a timeout or no-match while still listening always restarts, and once
    // listening is not wanted every other code fails.
    googleSpeechShouldRestart(errorCode, stillWantListen) -> GoogleSpeechFallback.RestartListen
    !stillWantListen -> GoogleSpeechFallback.Fail
    // An explicit recognizer failing with a client or server error gets one try with the default
    // recognizer before languages are cycled.
    usedExplicitComponent &&
        !triedDefault &&
        errorCode in listOf(GOOGLE_ERR_CLIENT, GOOGLE_ERR_SERVER) ->
        GoogleSpeechFallback.DefaultRecognizer
    // E.g. ERROR_SERVER after the default was tried moves on if a language remains.
    hasMoreLanguages && googleSpeechShouldRetryLanguage(errorCode) ->
        GoogleSpeechFallback.NextLanguage
    else -> GoogleSpeechFallback.Fail
}

internal fun googleSpeechShouldRestart(
    errorCode: Int,
    stillWantListen: Boolean,
): Boolean = stillWantListen &&
    (errorCode == GOOGLE_ERR_SPEECH_TIMEOUT || errorCode == GOOGLE_ERR_NO_MATCH)

/**
 * Network, audio, busy and permission errors never move to another language.
 */
internal fun googleSpeechShouldRetryLanguage(errorCode: Int): Boolean = when (errorCode) {
    GOOGLE_ERR_SERVER,
    GOOGLE_ERR_LANGUAGE_NOT_SUPPORTED,
    GOOGLE_ERR_LANGUAGE_UNAVAILABLE,
    GOOGLE_ERR_CANNOT_CHECK_SUPPORT,
    -> true

    else -> false
}
