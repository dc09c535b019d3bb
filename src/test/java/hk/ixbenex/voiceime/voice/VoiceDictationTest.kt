package hk.ixbenex.voiceime.voice

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import hk.ixbenex.voiceime.audio.WavPcm
import hk.ixbenex.voiceime.ime.AsrMethod
import hk.ixbenex.voiceime.ime.DiagnosticOutbox
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.parseVoiceTranscript
import hk.ixbenex.voiceime.ime.validDiagnosticLine
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.okHttpTransport
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.text.OpenCcS2hk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.gateway.VoiceGateway
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dictation through VoiceRouter, VoiceRound and GoogleRound wired as VoiceImeService wires them,
 * into a text field, against the gateway stand-in; the microphone plays espeak-ng's "hello world".
 */
@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val gateway = VoiceGateway()
    private val field = EditText(app)
    private val ic = field.onCreateInputConnection(EditorInfo())
    private val tokens = EncryptedTokenStore(app)
    private val prefs = ImePrefs(app)
    private val io = Executors.newSingleThreadExecutor()
    private var state: UiState = UiState.Ready
    private val drained = AtomicBoolean(false)
    private lateinit var api: VoiceImeApi

    private fun router(streamBase: String = apiBaseUrl()): VoiceRouter {
        val main = Handler(Looper.getMainLooper())
        val converter = OpenCcS2hk.load(app.assets)
        return VoiceRouter(
            prefs = prefs,
            round = VoiceRound(
                mainHandler = main, io = io, api = api, tokenStore = tokens, prefs = prefs,
                converter = converter, baseUrl = streamBase,
                onState = { state = it }, currentState = { state }, inputAlive = { true },
                conn = { ic }, onNewRound = {},
                deviceId = { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() },
                recordEvent = { VoiceDiagnostics.record(app, it) },
                recordText = { source, kind, flag, text -> VoiceDiagnostics.recordText(app, source, kind, flag, text) },
            ),
            googleRound = GoogleRound(
                context = app, mainHandler = main, converter = converter,
                onState = { state = it }, currentState = { state }, inputAlive = { true },
                conn = { ic }, onNewRound = {},
            ),
            currentState = { state },
            onState = { state = it },
            recordEvent = { VoiceDiagnostics.record(app, it) },
        )
    }

    @Before fun setUp() {
        System.setProperty("voiceime.api_base_url", gateway.start())
        api = VoiceImeApi(baseUrl = apiBaseUrl(), transport = okHttpTransport())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        // The microphone hears the speech once, then reports an end.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var at = 0
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (at >= speech.size) { drained.set(true); return -1 }
                val n = minOf(sizeInBytes, speech.size - at)
                System.arraycopy(speech, at, audioData, offsetInBytes, n)
                at += n
                return n
            }
        })
    }

    @After fun tearDown() {
        System.clearProperty("voiceime.api_base_url")
        ShadowAudioRecord.clearSource()
        gateway.close()
        io.shutdownNow()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; state $state" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun register() = assertNotNull((api.register("robolectric-device") as ApiResult.Ok).value.token.also(tokens::set))

    /** What the stand-in hears in the same audio sent whole. */
    private fun reference(): String =
        (api.transcribe(tokens.get()!!, WavPcm.encode(16000, speech)) as ApiResult.Ok).value.text.also { assertTrue(it.isNotBlank()) }

    /** Holds the mic until the whole recording was read, then releases it. */
    private fun dictate(voice: VoiceRouter) {
        voice.start()
        assertTrue(state is UiState.Recording)
        waitFor("the recording") { drained.get() }
        voice.stop()
        waitFor("the commit") { state == UiState.Committed }
    }

    @Test fun streamingDictationCommitsTheTranscript() {
        register()
        dictate(router())
        assertEquals(reference(), field.text.toString())
    }

    @Test fun httpDictationCommitsTheTranscript() {
        register()
        prefs.setAsrMethod(AsrMethod.HttpUpload)
        dictate(router())
        assertEquals(reference(), field.text.toString())
    }

    @Test fun aFailedStreamFallsBackToHttp() {
        register()
        dictate(router(streamBase = "http://127.0.0.1:1"))
        assertEquals(reference(), field.text.toString())
        waitFor("the client trace") { gateway.traces.any { "\"t_http_ms\"" in it } }
    }

    @Test fun withNoTokenTheFirstPressRegistersTheDevice() {
        val voice = router()
        voice.start()
        assertTrue(state is UiState.Failed)
        waitFor("the registration") { state == UiState.Ready }
        assertNotNull(tokens.get())
        assertTrue(api.me(tokens.get()!!) is ApiResult.Ok)
        assertTrue(!drained.get() && field.text.isEmpty())
    }

    @Test fun platformRecognizerPartialAndFinalResultsAreCommitted() {
        val service = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        prefs.setAsrMethod(AsrMethod.Google)
        val voice = router()
        voice.start()
        assertTrue(state is UiState.Recording)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(results("早晨"))
        assertEquals("早晨", field.text.toString())
        // The same field reconnecting keeps the round; another field does not take it.
        assertFalse(voice.rebindSameEditor(EditText(app).onCreateInputConnection(EditorInfo())))
        assertTrue(voice.rebindSameEditor(field.onCreateInputConnection(EditorInfo())))
        voice.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        recognizer.triggerOnResults(results("早晨你好"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UiState.Committed, state)
        assertEquals("早晨你好", field.text.toString())
        assertTrue(recognizer.isDestroyed)
    }

    @Test fun diagnosticsLinesOfARoundPassAndSurviveTheOutbox() {
        register()
        prefs.setDiagnosticTextEnabled(true)
        prefs.setAsrMethod(AsrMethod.HttpUpload)
        dictate(router())
        VoiceDiagnostics.read(app) // waits for the diagnostics thread
        val outbox = DiagnosticOutbox.decode(app.getFileStreamPath("voice-diagnostics-outbox.txt").readText())
        val lines = listOfNotNull(outbox.batch?.events).flatten() + outbox.pending
        assertTrue(lines.isNotEmpty() && lines.all(::validDiagnosticLine))
        assertTrue(lines.any { " CloudFinished " in it })
        assertEquals(field.text.toString(), lines.firstNotNullOf(::parseVoiceTranscript).text)
        assertEquals(lines, DiagnosticOutbox.decode(outbox.encode()).let { listOfNotNull(it.batch?.events).flatten() + it.pending })
        // What the upload job sends, the gateway confirms.
        val batch = VoiceDiagnostics.prepare(app)!!
        assertEquals(ApiResult.Ok(Unit), api.uploadVoiceDiagnostics(tokens.get()!!, batch))
        assertTrue(gateway.diagnostics.containsKey(batch.id))
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private companion object {
        /** espeak-ng's "hello world" as 16 kHz mono s16le PCM. */
        val speech: ByteArray by lazy {
            val p = ProcessBuilder("sh", "-c", "espeak-ng --stdout 'hello world' | sox -t wav - -r 16000 -c 1 -b 16 -e signed-integer -t raw -")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            p.inputStream.readBytes().also { check(p.waitFor() == 0 && it.size > 16_000) }
        }
    }
}
