package hk.ixbenex.voiceime

import android.Manifest
import android.app.Activity
import android.os.Bundle

/**
 * Asks for the microphone on behalf of the keyboard, which cannot ask itself, and finishes once
 * the user has answered. The keyboard picks the grant up at its next input start.
 */
class MicPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        finish()
    }

    private companion object {
        const val REQUEST = 1
    }
}
