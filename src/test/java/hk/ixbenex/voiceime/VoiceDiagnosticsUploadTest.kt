/*
 * Drives the diagnostics path under Robolectric. VoiceDiagnostics records hold-to-talk lines,
 * SettingsActivity's copy button puts them on the clipboard and its switch changes the upload
 * policy, and VoiceDiagnosticUploadJob sends the pending batch to a local VoiceGateway. The API
 * base URL travels in a system property that is set before the activity starts and cleared after
 * each test.
 */
package hk.ixbenex.voiceime

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.provider.Settings
import android.widget.Switch
import hk.ixbenex.voiceime.ime.DiagnosticUploadPolicy
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.voice.VoiceDiagnosticUploadJob
import hk.ixbenex.voiceime.voice.VoiceDiagnostics
import hk.ixbenex.voiceime.voice.VoiceEvent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.gateway.VoiceGateway

/** Job 20: recorded lines are copied by the settings screen and, once the switch allows it, uploaded by the job. */
@RunWith(RobolectricTestRunner::class)
class VoiceDiagnosticsUploadTest {
    /**
     * The gateway serves from this temporary folder, which is removed after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, so the gateway started in the test is the one closed in stop().
     */
    private val gateway by lazy { VoiceGateway(folder.root) }
    /**
     * Looked up again on each access rather than held from construction.
     */
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)

    @After fun stop() {
        System.clearProperty("voiceime.api_base_url")
        gateway.close()
    }

    /**
     * Polls every 20 ms for up to 30 seconds, running posted main-looper work each time so that
     * results delivered to the main thread can arrive.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /** A hold-to-talk round as the mic records it; read() waits until the lines are stored. */
    private fun round(code: Int) {
        VoiceDiagnostics.record(app, VoiceEvent.HoldDown, code)
        VoiceDiagnostics.record(app, VoiceEvent.HoldUp, code)
        VoiceDiagnostics.read(app)
    }

    @Test fun linesAreCopiedAndUploadedOnlyWhenThePolicyAllows() {
        System.setProperty("voiceime.api_base_url", gateway.start())
        // A device id is set before the settings screen starts, and the test then waits until a
        // token is stored.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "diagnostics-test-device")
        // Under the Local policy a recorded round schedules no upload job, as the next assertion
        // shows.
        ImePrefs(app).setDiagnosticUploadPolicy(DiagnosticUploadPolicy.Local)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitFor { EncryptedTokenStore(app).get() != null }

        round(1)
        assertNull(scheduler.getPendingJob(VoiceDiagnosticUploadJob.JOB_ID))
        activity.findViewById<android.view.View>(R.id.copy_voice_diagnostics).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The copy runs asynchronously, so the clipboard is polled for the first round's release
        // line.
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text?.contains(" HoldUp code=1 ") == true }

        // After the switch is flipped, the next round must leave a pending upload job.
        activity.findViewById<Switch>(R.id.voice_diagnostic_upload).performClick()
        round(2)
        assertNotNull(scheduler.getPendingJob(VoiceDiagnosticUploadJob.JOB_ID))
        // JobParameters has no public constructor, so the test takes a declared constructor that
        // does not read a Parcel, opens it by reflection and fills every argument with 0, false or
        // null by type.
        val params = JobParameters::class.java.declaredConstructors.first { it.parameterTypes.none { t -> t.name == "android.os.Parcel" } }
            .apply { isAccessible = true }
            .let { c -> c.newInstance(*c.parameterTypes.map { t -> if (t == Int::class.javaPrimitiveType) 0 else if (t == Boolean::class.javaPrimitiveType) false else null }.toTypedArray()) } as JobParameters
        // The job service is started directly rather than by the scheduler, so the test controls
        // when it runs.
        Robolectric.buildService(VoiceDiagnosticUploadJob::class.java).create().get().onStartJob(params)
        waitFor { gateway.diagnostics.isNotEmpty() }
        // Exactly one batch reaches the gateway; it holds the round recorded after the switch and
        // none of the lines recorded under Local.
        val batch = gateway.diagnostics.values.single()
        assertTrue(batch.contains(" HoldUp code=2 "))
        assertFalse(batch.contains(" code=1 "))
    }
}
