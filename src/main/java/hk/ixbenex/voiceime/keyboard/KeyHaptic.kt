/*
 * Plays keyboard-tap haptic feedback when a finger goes down on a key, so feedback comes before
 * the click fires.
 */
package hk.ixbenex.voiceime.keyboard

import android.annotation.SuppressLint
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * Keyboard-tap haptic feedback for hand-drawn keys, fired when the finger goes down rather than
 * on click.
 */
object KeyHaptic {
    fun tap(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    fun onTouch(view: View, event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) tap(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindClick(view: View, listener: View.OnClickListener) {
        // Returning false leaves the event unconsumed, so normal click handling still runs and the
        // click listener fires.
        view.setOnTouchListener { v, event -> onTouch(v, event); false }
        view.setOnClickListener(listener)
    }
}
