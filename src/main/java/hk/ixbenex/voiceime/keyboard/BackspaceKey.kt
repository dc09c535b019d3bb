/*
 * Drives backspace: a held touch deletes once, then auto-repeats on the shared Handler, while
 * plain taps on any backspace view go through TouchClick to the same single delete. Every path
 * checks recording state first and cancels recording instead of deleting. Each delete runs
 * cancelVoiceForKeyboard and the optional intercept, then edits through the InputConnection by
 * replacing the selection, deleting the previous character by length, or deleting one code point,
 * with DEL key events as fallback.
 */
package hk.ixbenex.voiceime.keyboard

import android.os.Handler
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.previousCharacterLength
import hk.ixbenex.voiceime.ime.shouldReplaceSelection

/**
 * Backspace handling: delete once on ACTION_DOWN, wait [INITIAL_MS], then repeat every
 * [REPEAT_MS] until ACTION_UP / ACTION_CANCEL.
 */
class BackspaceKey(
    private val handler: Handler,
    /** Returns true when voice-recording controls are active; backspace cancels recording instead. */
    private val voiceRecording: () -> Boolean,
    private val cancelVoice: () -> Unit,
    private val cancelVoiceForKeyboard: () -> Unit = {},
    private val conn: () -> InputConnection?,
) {
    /** Consume/veto one delete attempt: returning true skips the delete. */
    private var interceptDelete: () -> Boolean = { false }

    fun setInterceptDelete(intercept: () -> Boolean) {
        interceptDelete = intercept
    }

    /** Turns taps on the backspace keys into click callbacks. */
    private val clicks = TouchClick()

    /** Binds click handling to every Backspace key (English / symbol / More / numeric). */
    fun bindClicks(root: View) {
        // Ids missing from the layout are skipped, so the remaining keys still bind.
        listOf(
            R.id.key_backspace_en,
            R.id.key_backspace_sym,
            R.id.key_backspace_more,
            R.id.key_backspace_num,
        ).forEach { id -> root.findViewById<View>(id)?.let { clicks.bind(it) { click() } } }
    }

    /** Cancel an in-flight recording, otherwise delete once. */
    internal fun click() {
        if (voiceRecording()) cancelVoice() else deleteFromField()
    }

    // Re-posts itself every REPEAT_MS until removeCallbacks runs on release or cancel(); if
    // recording starts mid-hold it returns without re-posting, which ends the loop.
    private val repeat = object : Runnable {
        override fun run() {
            if (voiceRecording()) return
            deleteFromField()
            handler.postDelayed(this, REPEAT_MS)
        }
    }

    /** Stop repeat without releasing the touch. */
    fun cancel() {
        handler.removeCallbacks(repeat)
    }

    /** Deletes once without consulting [interceptDelete]. */
    fun deleteOnce() {
        deleteFromField(allowIntercept = false)
    }

    /** Always consumes the touch. */
    fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Disabling long-click and blocking parent interception keeps a long-press or
                // scrolling parent from cutting the repeat short.
                view.isLongClickable = false
                view.parent?.requestDisallowInterceptTouchEvent(true)
                KeyHaptic.onTouch(view, event)
                view.isPressed = true
                if (voiceRecording()) cancelVoice() else {
                    deleteFromField()
                    // Holding for one second deletes at 0 ms, then repeats at 400, 450 and so on
                    // up to 950 ms, for 13 deletes in all.
                    handler.postDelayed(repeat, INITIAL_MS)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> return true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.isPressed = false
                view.parent?.requestDisallowInterceptTouchEvent(false)
                handler.removeCallbacks(repeat)
                // Only a real lift reaches TouchClick; a cancelled gesture is never reported.
                if (event.actionMasked == MotionEvent.ACTION_UP) clicks.report(view)
                return true
            }
        }
        return true
    }

    private fun deleteFromField(allowIntercept: Boolean = true) {
        cancelVoiceForKeyboard()
        // Let the intercept consume this delete.
        if (allowIntercept && interceptDelete()) return
        val ic = conn() ?: return
        // An exception from the editor connection counts as no selection.
        val sel = try {
            ic.getSelectedText(0)
        } catch (_: RuntimeException) {
            null
        }
        // When the selection qualifies, committing empty text removes all of it in one step.
        if (shouldReplaceSelection(sel)) {
            ic.commitText("", 1)
            return
        }
        // Up to 4096 characters of context let previousCharacterLength work out how many UTF-16
        // units to remove.
        val before = try {
            ic.getTextBeforeCursor(4096, 0)?.toString()
        } catch (_: RuntimeException) {
            null
        }
        val deleteLen = if (before != null) {
            previousCharacterLength(before)
        } else {
            0
        }
        if (deleteLen > 0) {
            // If the editor rejects the delete, a synthesized DEL press and release is sent
            // instead.
            if (!ic.deleteSurroundingText(deleteLen, 0)) {
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
            return
        }
        // No context: delete one code point, falling back to a DEL key event.
        if (!ic.deleteSurroundingTextInCodePoints(1, 0)) {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        }
    }

    private companion object {
        const val INITIAL_MS = 400L
        const val REPEAT_MS = 50L
    }
}
