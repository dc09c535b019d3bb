/*
 * Runs dictation rounds through VoiceImeService's input view in ImeHarness, with a system property
 * pointing the API at a local VoiceGateway and Robolectric's audio shadow feeding a fixed speech
 * clip. Helpers press and release the mic chip by touch, advance the main looper's clock for
 * holds, and poll until a condition holds, running looper work between polls. Each cloud round is
 * judged by the status line and by the field's text, which must equal what the gateway transcribes
 * for the same clip sent whole. setUp must install the base URL, permission and audio source
 * before ime() builds the harness.
 */
package hk.ixbenex.voiceime

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import hk.ixbenex.voiceime.audio.WavPcm
import hk.ixbenex.voiceime.ime.AsrMethod
import hk.ixbenex.voiceime.ime.DiagnosticOutbox
import hk.ixbenex.voiceime.ime.MIC_HOLD_MIN_MS
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.parseVoiceTranscript
import hk.ixbenex.voiceime.ime.statusText
import hk.ixbenex.voiceime.ime.userMessage
import hk.ixbenex.voiceime.ime.validDiagnosticLine
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.okHttpTransport
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.text.toArabicNumerals
import hk.ixbenex.voiceime.voice.VoiceDiagnostics
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.gateway.VoiceGateway
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Voice from the mic chip of VoiceImeService's input view on a text field, against the gateway
 * stand-in: the microphone plays espeak-ng's "hello world", the platform recognizer's results come
 * through Robolectric's SpeechRecognizer shadow.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Started in setUp and closed in tearDown, once per test.
     */
    private val gateway = VoiceGateway()
    private val tokens = EncryptedTokenStore(app)
    private val prefs = ImePrefs(app)
    /**
     * Set only when the audio source has run out, which tells a test that the whole clip was read.
     */
    private val drained = AtomicBoolean(false)
    /**
     * Kept so tearDown can destroy the service of whichever harness a test built.
     */
    private var ime: ImeHarness<VoiceImeService>? = null

    @Before fun setUp() {
        System.setProperty("voiceime.api_base_url", gateway.start())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears the speech once, then reports an end.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each test gets a new source, so every round replays the clip from its start.
            var at = 0
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (at >= speech.size) { drained.set(true); return -1 }
                // Each read copies at most the requested size, so a 4096-byte request on a
                // 10000-byte clip returns 4096, 4096, then 1808.
                val n = minOf(sizeInBytes, speech.size - at)
                System.arraycopy(speech, at, audioData, offsetInBytes, n)
                at += n
                return n
            }
        })
    }

    @After fun tearDown() {
        // Destroying the service first lets it stop work that may still use the property and
        // gateway cleared below.
        ime?.service?.onDestroy()
        System.clearProperty("voiceime.api_base_url")
        ShadowAudioRecord.clearSource()
        gateway.close()
    }

    /** The input view on a field; with the device's id known, the start's warmup registers it. */
    private fun ime(inputType: Int = InputType.TYPE_CLASS_TEXT, deviceId: Boolean = true): ImeHarness<VoiceImeService> {
        // Without a device id no registration is waited for, and tests that pass false rely on
        // that.
        if (deviceId) Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        return ImeHarness(VoiceImeService::class.java, inputType).also {
            ime = it
            if (deviceId) it.waitFor("the warmup's registration") { tokens.get() != null }
        }
    }

    private fun ImeHarness<*>.status() = inputView.findViewById<TextView>(R.id.status).text.toString()

    private fun ImeHarness<*>.mic(action: Int) {
        val names = listOf(R.string.key_mic_cd, R.string.key_mic_stop_cd).map(app::getString)
        fun views(v: View): Sequence<View> =
            sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        // Views are searched depth first for either mic description, so one helper finds the chip
        // for both press and release; the touch lands at (1, 1).
        views(inputView).first { it.contentDescription?.toString() in names }
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        idle()
    }

    /**
     * Advances the main looper's clock by ms, running every delayed task that falls due, without
     * waiting in real time.
     */
    private fun ImeHarness<*>.hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun ImeHarness<*>.waitFor(what: String, condition: () -> Boolean) {
        // Allows 60 seconds, since a round includes network work on other threads; the failure
        // message includes the current status.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; status ${status()}" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Holds the mic until the whole recording was read, then releases it. */
    private fun ImeHarness<*>.dictate() {
        mic(MotionEvent.ACTION_DOWN)
        // The status must already read as recording with 0 elapsed before any audio time passes.
        assertEquals(statusText(UiState.Recording(0)), status())
        waitFor("the recording") { drained.get() }
        // Holding for MIC_HOLD_MIN_MS keeps the release from counting as a short hold, which
        // aborts the round as the cancellation test shows.
        hold(MIC_HOLD_MIN_MS)
        mic(MotionEvent.ACTION_UP)
        waitFor("the commit") { status().startsWith(statusText(UiState.Committed)) }
    }

    /** What the stand-in hears in the same audio sent whole. */
    private fun reference(): String = (VoiceImeApi(apiBaseUrl(), transport = okHttpTransport())
        .transcribe(tokens.get()!!, WavPcm.encode(16000, speech)) as ApiResult.Ok).value.text.also { assertTrue(it.isNotBlank()) }

    @Test fun streamingDictationCommitsTheTranscript() {
        prefs.setHttpFallbackEnabled(false) // only the stream can commit
        val h = ime()
        h.dictate()
        assertEquals(reference(), h.text())
    }

    @Test fun httpDictationCommitsTheTranscript() {
        prefs.setAsrMethod(AsrMethod.HttpUpload)
        val h = ime()
        h.dictate()
        assertEquals(reference(), h.text())
    }

    @Test fun aFailedStreamFallsBackToHttp() {
        // The gateway with its streaming endpoint refusing the upgrade.
        MockWebServer().use { front ->
            front.dispatcher = object : Dispatcher() {
                // Only the streaming path is refused with 503; every other request goes to the
                // gateway, so registration and the HTTP upload still succeed.
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.path == "/v1/transcribe/stream") MockResponse().setResponseCode(503).setBody("""{"error":"busy"}""")
                    else gateway.dispatch(request)
            }
            // The front server's URL replaces the one from setUp; the trailing slash is trimmed.
            System.setProperty("voiceime.api_base_url", front.url("/").toString().trimEnd('/'))
            val h = ime()
            h.dictate()
            assertEquals(reference(), h.text())
            // The commit alone does not prove the fallback, so the test also waits for a client
            // trace carrying the HTTP timing field.
            h.waitFor("the client trace") { gateway.traces.any { "\"t_http_ms\"" in it } }
        }
    }

    @Test fun platformRecognizerPartialAndFinalResultsAreCommitted() {
        // Registering a service that answers the recognition intent lets the recognizer be
        // created.
        val service = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        prefs.setAsrMethod(AsrMethod.Google)
        // No device id is needed, since this path uses the platform recognizer and not the
        // gateway.
        val h = ime(deviceId = false)
        h.mic(MotionEvent.ACTION_DOWN)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(results("早晨"))
        // A partial result is written to the field at once.
        assertEquals("早晨", h.text())
        // The same field restarting its connection keeps the round.
        h.connection = h.editor.onCreateInputConnection(h.info)
        // doStartInput is private, so it is called by reflection with restarting true, as when the
        // same field reconnects; the round must stay in the recording state.
        InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType,
        ).apply { isAccessible = true }.invoke(h.service, h.connection, h.info, true)
        assertEquals(statusText(UiState.Recording(0)), h.status())
        h.hold(MIC_HOLD_MIN_MS)
        h.mic(MotionEvent.ACTION_UP)
        h.hold(400)
        recognizer.triggerOnResults(results("我们去饮茶三点钟"))
        h.idle()
        assertTrue(h.status().startsWith(statusText(UiState.Committed)))
        // The final result replaces the partial one and is committed in traditional characters
        // with 三 turned into the digit 3.
        assertEquals("我們去飲茶3點鐘", h.text())
        assertTrue(recognizer.isDestroyed)
    }

    @Test fun spokenMagnitudesBecomeDigits() {
        // 一萬億 is 10^4 × 10^8 = 10^12; 三億五千萬 is 3 × 10^8 + 5000 × 10^4 = 350,000,000.
        assertEquals("1000000000000", toArabicNumerals("一萬億"))
        assertEquals("350000000", toArabicNumerals("三億五千萬"))
    }

    @Test fun withNoTokenTheFirstPressRegistersTheDevice() {
        val h = ime(deviceId = false)
        // The harness started without an id, so no warmup registration happened; setting the id
        // now lets the first press register.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        h.mic(MotionEvent.ACTION_DOWN)
        assertTrue(h.status().startsWith("正在準備語音"))
        // The press that starts registration does not record: after Ready and a full-length hold,
        // no audio was read and the field stays empty.
        h.waitFor("the registration") { h.status() == statusText(UiState.Ready) }
        h.hold(MIC_HOLD_MIN_MS)
        h.mic(MotionEvent.ACTION_UP)
        // The stored token is accepted by the gateway's me call.
        assertTrue(VoiceImeApi(apiBaseUrl(), transport = okHttpTransport()).me(tokens.get()!!) is ApiResult.Ok)
        assertTrue(!drained.get() && h.text().isEmpty())
    }

    @Test fun withoutTheMicPermissionThePressOpensMicPermissionActivity() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val h = ime(deviceId = false)
        h.mic(MotionEvent.ACTION_DOWN)
        assertEquals(userMessage("no_permission"), h.status())
        // The press shows the permission message and starts MicPermissionActivity rather than
        // recording.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MicPermissionActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(MicPermissionActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting and then delivering the result finishes the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
        // Back in the field, the message is gone.
        h.start()
        assertEquals(statusText(UiState.Ready), h.status())
    }

    @Test fun aPasswordFieldBlocksVoice() {
        val h = ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // The password message shows as soon as the field opens, and a full hold leaves it
        // unchanged.
        assertEquals(userMessage("password"), h.status())
        h.mic(MotionEvent.ACTION_DOWN)
        h.hold(MIC_HOLD_MIN_MS)
        h.mic(MotionEvent.ACTION_UP)
        assertEquals(userMessage("password"), h.status())
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // The pause gives any recording thread time to read before the source is checked for being
        // untouched.
        Thread.sleep(200)
        assertFalse(drained.get())
    }

    @Test fun aKeyCancelsAShortHoldAbortsAndHidingTheKeyboardResets() {
        val h = ime()
        h.mic(MotionEvent.ACTION_DOWN)
        // Pressing enter during a hold cancels the round.
        h.inputView.findViewById<View>(R.id.key_enter).performClick()
        assertEquals(statusText(UiState.Ready), h.status())
        h.mic(MotionEvent.ACTION_DOWN)
        // A hold 50 ms short of the minimum is discarded.
        h.hold(MIC_HOLD_MIN_MS - 50)
        h.mic(MotionEvent.ACTION_UP)
        assertEquals(statusText(UiState.Ready), h.status())
        h.mic(MotionEvent.ACTION_DOWN)
        // Hiding the keyboard mid-hold resets it; a further second of clock time commits nothing.
        h.service.onWindowHidden()
        h.idle()
        assertEquals(statusText(UiState.Ready), h.status())
        h.hold(1_000)
        assertEquals("", h.text())
    }

    @Test fun diagnosticsLinesOfARoundPassAndSurviveTheOutbox() {
        prefs.setDiagnosticTextEnabled(true)
        prefs.setAsrMethod(AsrMethod.HttpUpload)
        val h = ime()
        h.dictate()
        // read waits for the diagnostics thread before the outbox file is read.
        VoiceDiagnostics.read(app) // waits for the diagnostics thread
        val outbox = DiagnosticOutbox.decode(app.getFileStreamPath("voice-diagnostics-outbox.txt").readText())
        // An outbox may hold an unsent batch and pending lines; both are checked together.
        val lines = listOfNotNull(outbox.batch?.events).flatten() + outbox.pending
        assertTrue(lines.isNotEmpty() && lines.all(::validDiagnosticLine))
        assertTrue(lines.any { " CloudFinished " in it })
        // The first transcript line found must carry exactly the committed text.
        assertEquals(h.text(), lines.firstNotNullOf(::parseVoiceTranscript).text)
        // Encoding and decoding again must return the same lines in the same order.
        assertEquals(lines, DiagnosticOutbox.decode(outbox.encode()).let { listOfNotNull(it.batch?.events).flatten() + it.pending })
        // What the upload job sends, the gateway confirms.
        val batch = VoiceDiagnostics.prepare(app)!!
        // The gateway stores an accepted batch under the id that prepare assigned.
        assertEquals(ApiResult.Ok(Unit), VoiceImeApi(apiBaseUrl(), transport = okHttpTransport()).uploadVoiceDiagnostics(tokens.get()!!, batch))
        assertNotNull(gateway.diagnostics[batch.id])
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private companion object {
        /** espeak-ng's "hello world" as 16 kHz mono s16le PCM. */
        val speech: ByteArray by lazy {
            val p = ProcessBuilder("sh", "-c", "espeak-ng --stdout 'hello world' | sox -t wav - -r 16000 -c 1 -b 16 -e signed-integer -t raw -")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The process must exit 0 and yield over 16000 bytes, i.e. over half a second at 16000
            // two-byte samples per second.
            p.inputStream.readBytes().also { check(p.waitFor() == 0 && it.size > 16_000) }
        }
    }
}
