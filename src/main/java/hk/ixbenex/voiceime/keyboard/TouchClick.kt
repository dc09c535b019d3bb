/*
 * A single guard flag covers every view bound through the same instance. report raises it around
 * performClick, so any listener installed by bind sees the flag and skips its haptic and action.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.View

/**
 * Binds one action as a view's click, with a guard so a click raised through
 * [report] doesn't run the action again: real clicks play the tap haptic and
 * run the action, a reported click is ignored by the listener.
 */
class TouchClick {
    /**
     * True only inside report, while performClick calls the listener.
     */
    private var reporting = false

    /** Bind [action] as this view's click; real presses run it, a [report] click is ignored. */
    fun bind(view: View, action: () -> Unit) {
        view.setOnClickListener {
            if (!reporting) {
                KeyHaptic.tap(it)
                action()
            }
        }
    }

    /**
     * Performs [view]'s click while the guard suppresses the bound action.
     */
    fun report(view: View) {
        reporting = true
        try {
            view.performClick()
        } finally {
            // The finally block resets the guard even if performClick throws, so later real clicks
            // are not swallowed.
            reporting = false
        }
    }
}
