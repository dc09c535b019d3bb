package hk.ixbenex.voiceime.keyboard

import android.view.MotionEvent
import android.view.View

/** Callbacks from toolbar / action menu into the IME. */
class ActionHost(
    val beforeInput: () -> Unit,
    val finishDraft: () -> Unit,
    val cancelIfRecording: () -> Boolean,
    val collapseOverlays: () -> Unit,
    val paste: () -> Unit,
    val clipHistory: () -> Boolean,
    val settings: () -> Unit,
    val emoji: () -> Unit,
    val micTouch: (View, MotionEvent) -> Boolean,
    val commitText: (String) -> Unit,
    val switchIme: () -> Unit,
    val selectAll: () -> Unit,
    val enter: () -> Unit,
    val spaceTap: () -> Unit,
    val pasteScreenshot: () -> Unit = {},
    val micClick: () -> Unit = {},
    val lookup: () -> Unit = {},
)
