package hk.ixbenex.voiceime

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.AsrMethod
import hk.ixbenex.voiceime.ime.DiagnosticUploadPolicy
import hk.ixbenex.voiceime.ime.HandwritingCommitDelay
import hk.ixbenex.voiceime.ime.StrokeKeys
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.pref.UserPhrasesStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.gateway.VoiceGateway
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = ImePrefs(app)
    private lateinit var gateway: VoiceGateway
    private lateinit var base: String
    private lateinit var controller: ActivityController<SettingsActivity>
    private val activity get() = controller.get()

    @Before fun startGateway() {
        gateway = VoiceGateway(folder.root)
        base = gateway.start()
        System.setProperty("voiceime.api_base_url", base)
    }

    @After fun stopGateway() {
        System.clearProperty("voiceime.api_base_url")
        gateway.close()
    }

    private fun open(intent: Intent = Intent(app, SettingsActivity::class.java)) {
        controller = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test fun keyStatusShowsQuotaAfterRegistrationAndInviteCodeIsRefused() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "settings-test-device")
        open()
        waitFor { text(R.id.settings_status) == app.getString(R.string.settings_remaining, 100) }
        val token = EncryptedTokenStore(app).get()

        view<EditText>(R.id.invite_code).setText("FRIEND-2024")
        click(R.id.submit)
        waitFor { text(R.id.settings_status) == "invalid_code" }
        assertEquals(token, EncryptedTokenStore(app).get())
    }

    @Test fun eachPreferenceIsReadBackAsTheImeReadsIt() {
        open()
        click(R.id.asr_http)
        assertEquals(AsrMethod.HttpUpload, prefs.asrMethod())
        assertEquals(View.GONE, view<View>(R.id.http_fallback_row).visibility)
        click(R.id.asr_google)
        assertEquals(AsrMethod.Google, prefs.asrMethod())
        assertEquals(View.VISIBLE, view<View>(R.id.asr_google_hint).visibility)
        click(R.id.asr_stream)
        assertEquals(AsrMethod.Stream, prefs.asrMethod())
        assertEquals(View.VISIBLE, view<View>(R.id.http_fallback_row).visibility)
        click(R.id.http_fallback)
        assertFalse(prefs.isHttpFallbackEnabled())
        click(R.id.clipboard_history)
        assertFalse(prefs.isClipboardHistoryEnabled)
        click(R.id.letter_text_large)
        click(R.id.suggest_text_small)
        assertEquals(TypeScale.Large, prefs.letterTextScale())
        assertEquals(TypeScale.Small, prefs.suggestTextScale())
        click(R.id.letter_text_default)
        assertEquals(TypeScale.Default, prefs.letterTextScale())
        click(R.id.voice_diagnostic_upload)
        click(R.id.voice_diagnostic_text)
        assertEquals(DiagnosticUploadPolicy.Local, prefs.diagnosticUploadPolicy())
        assertTrue(prefs.diagnosticTextEnabled())

        click(R.id.tab_keys)
        val autoCommit = prefs.handwritingAutoCommit().enabled
        click(R.id.ink_auto_commit)
        assertEquals(!autoCommit, prefs.handwritingAutoCommit().enabled)
        val delay = HandwritingCommitDelay.entries.last { it != prefs.handwritingAutoCommit().delay }
        view<Spinner>(R.id.ink_auto_delay).setSelection(delay.ordinal)
        ShadowLooper.idleMainLooper()
        assertEquals(delay, prefs.handwritingAutoCommit().delay)
    }

    @Test fun strokeKeysSwapOnConflictAndReset() {
        open()
        click(R.id.tab_keys)
        val horizontal = view<Spinner>(R.id.stroke_horizontal)
        // k belongs to the fold stroke by default: the fold stroke takes horizontal's u.
        horizontal.setSelection('k' - 'a')
        ShadowLooper.idleMainLooper()
        assertEquals(StrokeKeys("kiojul"), prefs.strokeKeys())
        assertEquals('u' - 'a', view<Spinner>(R.id.stroke_fold).selectedItemPosition)

        click(R.id.stroke_reset)
        ShadowLooper.idleMainLooper()
        assertEquals(StrokeKeys(), prefs.strokeKeys())
        assertEquals('u' - 'a', horizontal.selectedItemPosition)
    }

    @Test fun userPhraseIsListedAndDeleted() {
        UserPhrasesStore(app).add("jrnl", "香港")
        open()
        val list = view<LinearLayout>(R.id.user_phrases_list)
        val row = list.getChildAt(0) as LinearLayout
        assertEquals(app.getString(R.string.settings_user_phrases_row, "香港", "jrnl"), (row.getChildAt(0) as TextView).text)
        row.getChildAt(1).performClick()
        assertEquals(emptyList<Any>(), UserPhrasesStore(app).load())
        assertEquals(app.getString(R.string.settings_user_phrases_empty), (list.getChildAt(0) as TextView).text)
        assertFalse(view<Button>(R.id.clear_user_phrases).isEnabled)
    }

    @Test fun crashIsCapturedShownCopiedAndSent() {
        // The crash happens while the gateway cannot be reached, so the report waits to be sent.
        System.setProperty("voiceime.api_base_url", "http://127.0.0.1:9")
        open()
        assertFalse(view<Button>(R.id.copy_crash).isEnabled)
        Thread({ throw IllegalStateException("settings test crash") }, "crash-test").apply { start(); join() }

        System.setProperty("voiceime.api_base_url", base)
        controller.pause().resume()
        assertTrue(text(R.id.crash_log).contains("IllegalStateException: settings test crash"))
        assertTrue(view<Button>(R.id.copy_crash).isEnabled)
        click(R.id.copy_crash)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(CrashLog.read(app), clip.getItemAt(0).text.toString())
        waitFor { gateway.crashes.any { it.contains("settings test crash") } }
        val sent = gateway.crashes.first { it.contains("settings test crash") }
        assertTrue(sent.contains("\"thread\":\"crash-test\"") && sent.contains("\"at_crash\":true"))
    }

    @Test fun updatePanelFindsDownloadsChecksAndInstallsTheNewerVersion() {
        val apk = folder.newFile("voice-ime-0.4.72.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            for (name in listOf("AndroidManifest.xml", "classes.dex")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(ByteArray(600) { (it % 7).toByte() })
                zip.closeEntry()
            }
        }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        folder.newFile("version.json").writeText(
            """{"versionCode":102,"versionName":"0.4.72","apk":"voice-ime-0.4.72.apk","notes":"修正","apkBytes":${apk.length()},"sha256":"$sha"}""",
        )
        // The device's part: install permission, and the signer the installed app and the archive share.
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        fun signed() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(7, 1, 0, 2)))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        val target = AppUpdateInstaller.apkFile(app, AppUpdateInfo(102, "0.4.72", apk.name, ""))
        pm.setPackageArchiveInfo(target.absolutePath, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 102
            signingInfo = signed()
        })

        open(Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_TAB, SettingsActivity.TAB_ABOUT))
        waitFor { text(R.id.update_status) == app.getString(R.string.settings_update_available, "0.4.72", 102) }
        assertEquals("修正", text(R.id.update_notes))

        click(R.id.update_install)
        assertEquals(app.getString(R.string.settings_update_downloading), text(R.id.update_status))
        waitFor { view<Button>(R.id.update_check).isEnabled }
        assertEquals(app.getString(R.string.settings_update_installing), text(R.id.update_status))
        assertTrue(target.readBytes().contentEquals(apk.readBytes()))
        // Robolectric's PackageInstaller reports the commit by starting the status callback.
        val callback = shadowOf(app).nextStartedActivity
        assertEquals(AppUpdateInstaller.ACTION_INSTALL_STATUS, callback.action)
        val session = app.packageManager.packageInstaller.mySessions.single()

        fun deliver(status: Int) = controller.newIntent(Intent(callback)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.sessionId)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(app).nextStartedActivity)
        deliver(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(app.getString(R.string.settings_update_install_cancelled), text(R.id.update_status))
        deliver(PackageInstaller.STATUS_SUCCESS)
        assertEquals(app.getString(R.string.settings_update_install_complete), text(R.id.update_status))
    }
}
