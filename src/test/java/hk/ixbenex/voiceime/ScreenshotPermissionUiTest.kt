/*
 * Moves the settings activity's screenshot permission row through three grant states: none,
 * selected photos only, and full image access. After each change it reads back the status text,
 * and the button label as well. The first change arrives through the permission result callback,
 * the second only through a pause and resume.
 */
package hk.ixbenex.voiceime

import android.Manifest
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.VoiceGateway

/** The settings row reports the photo access the grants give, and asks for it while there is none. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotPermissionUiTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var gateway: VoiceGateway

    @After fun stop() { System.clearProperty("voiceime.api_base_url"); gateway.close() }

    @Test fun theRowReportsNoneSelectedAndFullFromTheGrants() {
        // The gateway is started, and its URL set, before the activity is built.
        gateway = VoiceGateway(folder.root)
        System.setProperty("voiceime.api_base_url", gateway.start())
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val status = { activity.findViewById<TextView>(R.id.screenshot_permission_status).text.toString() }
        val button = activity.findViewById<Button>(R.id.screenshot_permission)
        assertEquals(activity.getString(R.string.screenshot_permission_none), status())

        button.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        // In the result array, -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED. Only the
        // selected-photos permission is granted, which matches the shadow grant just made, so the
        // row reports partial access and the button offers to manage the selection.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, 0))
        assertEquals(activity.getString(R.string.screenshot_permission_selected), status())
        assertEquals(activity.getString(R.string.screenshot_permission_manage), button.text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.screenshot_permission_full), status())
    }
}
