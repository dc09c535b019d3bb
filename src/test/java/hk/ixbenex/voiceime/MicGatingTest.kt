/*
 * Pins the pure decision functions for the microphone key. Press, tap, release after a hold of a
 * given length in milliseconds, and cancel each map to an action, given the UI state and the
 * session flags.
 */
package hk.ixbenex.voiceime

import hk.ixbenex.voiceime.ime.MicGate
import hk.ixbenex.voiceime.ime.MicRelease
import hk.ixbenex.voiceime.ime.SessionFlags
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.decideMicCancel
import hk.ixbenex.voiceime.ime.decideMicPress
import hk.ixbenex.voiceime.ime.decideMicRelease
import hk.ixbenex.voiceime.ime.onMicTap
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the mic does on press, release and tap while a round runs. */
class MicGatingTest {
    private val ok = SessionFlags(hasToken = true, hasMicPermission = true, voiceBlocked = false, online = true)

    @Test fun aPressNeverStopsAndAShortHoldOrCancelAborts() {
        assertEquals(MicGate.Ignore, decideMicPress(UiState.Recording(3), ok))
        assertEquals(MicGate.StartRec, decideMicPress(UiState.Failed("x"), ok))
        assertEquals(MicGate.StopRec, onMicTap(UiState.Recording(3), ok))
        assertEquals(MicGate.Ignore, onMicTap(UiState.Recognizing, ok))
        // The hold threshold sits at 200: a release at 199 aborts the recording and one at 200
        // stops it. A release when nothing was recording is ignored.
        assertEquals(MicRelease.Abort, decideMicRelease(199, wasRecording = true))
        assertEquals(MicRelease.StopRec, decideMicRelease(200, wasRecording = true))
        assertEquals(MicRelease.Ignore, decideMicRelease(900, wasRecording = false))
        assertEquals(MicRelease.Abort, decideMicCancel(wasRecording = true))
    }
}
