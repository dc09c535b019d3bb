package hk.ixbenex.voiceime

import android.Manifest
import android.content.pm.PackageManager
import android.text.InputType
import hk.ixbenex.voiceime.ime.MicGate
import hk.ixbenex.voiceime.ime.MicRelease
import hk.ixbenex.voiceime.ime.SessionFlags
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.decideMicCancel
import hk.ixbenex.voiceime.ime.decideMicPress
import hk.ixbenex.voiceime.ime.decideMicRelease
import hk.ixbenex.voiceime.ime.fieldHidesVoice
import hk.ixbenex.voiceime.ime.fieldKind
import hk.ixbenex.voiceime.ime.onMicTap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the mic does on press, release and tap, and the permission screen it opens. */
@RunWith(RobolectricTestRunner::class)
class MicGatingTest {
    private val ok = SessionFlags(hasToken = true, hasMicPermission = true, voiceBlocked = false, online = true)

    @Test fun passwordFieldsBlockAndAMissingPermissionAsksForIt() {
        val password = fieldHidesVoice(fieldKind(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, null))
        assertEquals(MicGate.Blocked, decideMicPress(UiState.Ready, ok.copy(voiceBlocked = password, hasMicPermission = false)))
        assertEquals(MicGate.RequestMic, decideMicPress(UiState.Ready, ok.copy(hasMicPermission = false)))
        assertEquals(MicGate.StartRec, decideMicPress(UiState.Failed("x"), ok))
    }

    @Test fun aPressNeverStopsAndAShortHoldOrCancelAborts() {
        assertEquals(MicGate.Ignore, decideMicPress(UiState.Recording(3), ok))
        assertEquals(MicGate.StopRec, onMicTap(UiState.Recording(3), ok))
        assertEquals(MicGate.Ignore, onMicTap(UiState.Recognizing, ok))
        assertEquals(MicRelease.Abort, decideMicRelease(199, wasRecording = true))
        assertEquals(MicRelease.StopRec, decideMicRelease(200, wasRecording = true))
        assertEquals(MicRelease.Ignore, decideMicRelease(900, wasRecording = false))
        assertEquals(MicRelease.Abort, decideMicCancel(wasRecording = true))
    }

    @Test fun micPermissionActivityAsksForTheMicThenFinishes() {
        val activity = Robolectric.buildActivity(MicPermissionActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
    }
}
