/*
 * Holds at most one mic view. attach and detach both return the current view to its idle
 * background first, so a view never stays on the recording background after being replaced.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.View
import hk.ixbenex.voiceime.R

/**
 * Swaps the mic pill background between its idle drawable and [R.drawable.ime_mic_recording],
 * keeping the view at its normal scale.
 */
class MicPulse {
    private var view: View? = null
    private var idleBg: Int = R.drawable.ime_mic_idle

    fun attach(mic: View, idleBackground: Int = R.drawable.ime_mic_idle) {
        stop()
        view = mic
        idleBg = idleBackground
    }

    fun detach() {
        stop()
        view = null
    }

    /**
     * Does nothing when no view is attached. The scale is reset to 1 in both states.
     */
    fun setRecording(recording: Boolean) {
        val v = view ?: return
        if (!recording) {
            stop()
            return
        }
        v.setBackgroundResource(R.drawable.ime_mic_recording)
        v.scaleX = 1f
        v.scaleY = 1f
    }

    private fun stop() {
        val v = view ?: return
        v.scaleX = 1f
        v.scaleY = 1f
        v.setBackgroundResource(idleBg)
    }
}
