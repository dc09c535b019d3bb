package hk.ixbenex.voiceime.keyboard

import android.view.MotionEvent
import android.view.View

/** Callbacks from toolbar / action menu into the IME. */
class ActionHost(
    voiceCancelForKeyboard: () -> Unit,
    finishEnglishDraft: () -> Unit,
    voiceCancelIfRecording: () -> Boolean,
    val collapseOverlays: () -> Unit,
    val paste: () -> Unit,
    pasteMenu: () -> Boolean,
    val settings: () -> Unit,
    val emoji: () -> Unit,
    mic: (View, MotionEvent) -> Boolean,
    val commitText: (String) -> Unit,
    switchAway: () -> Unit,
    val selectAll: () -> Unit,
    val enter: () -> Unit,
    space: () -> Unit,
    screenshot: () -> Unit = {},
    micTap: () -> Unit = {},
    val lookup: () -> Unit = {},
) {
    val beforeInput = voiceCancelForKeyboard
    val finishDraft = finishEnglishDraft
    val cancelIfRecording = voiceCancelIfRecording
    val clipHistory = pasteMenu
    val micTouch = mic
    val switchIme = switchAway
    val spaceTap = space
    val pasteScreenshot = screenshot
    val micClick = micTap
}
