/*
 * Drives a screenshot permission button and status label on the given activity. bind wires the
 * button and draws once, the activity must pass its permission results to onPermissionResult, and
 * refresh redraws both views from the current access level. The denied flag records a request that
 * fell short, so later taps open the app's system settings page instead of asking again.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import hk.ixbenex.voiceime.ime.PhotoAccess
import hk.ixbenex.voiceime.screenshot.ScreenshotAccess

class ScreenshotPermissionUi(private val activity: Activity) {
    private var denied = false

    fun bind() {
        activity.findViewById<Button>(R.id.screenshot_permission).setOnClickListener {
            // The permission prompt is shown only while access is None and no earlier request fell
            // short; Selected access also goes to settings.
            if (ScreenshotAccess.current(activity) == PhotoAccess.None && !denied) {
                activity.requestPermissions(ScreenshotAccess.permissions(), REQUEST)
            } else {
                activity.startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null),
                ))
            }
        }
        refresh()
    }

    fun onPermissionResult(request: Int) {
        if (request != REQUEST) return
        // Anything short of Full, Selected included, counts as denied.
        denied = ScreenshotAccess.current(activity) != PhotoAccess.Full
        refresh()
    }

    fun refresh() {
        val access = ScreenshotAccess.current(activity)
        activity.findViewById<TextView>(R.id.screenshot_permission_status).setText(when (access) {
            PhotoAccess.Full -> R.string.screenshot_permission_full
            PhotoAccess.Selected -> R.string.screenshot_permission_selected
            PhotoAccess.None -> R.string.screenshot_permission_none
        })
        // The button label follows the same test as the click branch in bind.
        activity.findViewById<Button>(R.id.screenshot_permission).setText(
            if (access == PhotoAccess.None && !denied) R.string.screenshot_permission_allow
            else R.string.screenshot_permission_manage,
        )
    }

    private companion object { const val REQUEST = 91 }
}
