/*
 * The key can be driven in two ways. bindClick uses TouchClick for taps and the platform
 * long-click for holds, while onTouch runs its own 400 ms timer on raw touch events. holdFired
 * stops a tap from also firing after a hold. target remembers which view has the timer queued, so
 * a new press or cancel can remove it.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.MotionEvent
import android.view.View

/**
 * Enter key that runs [onTap] on a tap and [onFire] after a long press.
 */
class EnterHoldKey(
    private val onFire: () -> Unit,
    private val onTap: () -> Unit,
    private val gateLongPress: () -> Boolean = { true },
) {
    private val clicks = TouchClick()
    private var holdFired = false
    private var target: View? = null
    private val fire = Runnable {
        holdFired = true
        onFire()
    }

    fun bindClick(view: View, beforeTap: () -> Unit = {}) {
        clicks.bind(view) {
            beforeTap()
            onTap()
        }
        view.setOnLongClickListener {
            beforeTap()
            // Returning false leaves the long press unconsumed when holds are off.
            if (!gateLongPress()) return@setOnLongClickListener false
            onFire()
            true
        }
    }

    fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                KeyHaptic.onTouch(view, event)
                // This stops scrolling parents from taking the gesture while the key is held.
                view.parent?.requestDisallowInterceptTouchEvent(true)
                view.isPressed = true
                holdFired = false
                target?.removeCallbacks(fire)
                target = view
                if (gateLongPress()) view.postDelayed(fire, 400L)
            }
            MotionEvent.ACTION_UP -> {
                view.isPressed = false
                view.parent?.requestDisallowInterceptTouchEvent(false)
                view.removeCallbacks(fire)
                if (!holdFired) {
                    onTap()
                    clicks.report(view)
                }
                holdFired = false
            }
            // A cancelled gesture runs neither action.
            MotionEvent.ACTION_CANCEL -> {
                view.isPressed = false
                view.parent?.requestDisallowInterceptTouchEvent(false)
                view.removeCallbacks(fire)
                holdFired = false
            }
        }
        return true
    }

    fun cancel() {
        target?.removeCallbacks(fire)
        target = null
        holdFired = false
    }
}
