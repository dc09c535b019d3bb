/*
 * Checks VoiceImeApp's start and CrashLog. A crash is written while the API base URL is
 * unreachable, and a later onCreate must send it to a local VoiceGateway and configure
 * WorkManager. A second case checks that crash fingerprints ignore the message.
 */
package hk.ixbenex.voiceime

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.gateway.VoiceGateway

@RunWith(RobolectricTestRunner::class)
class VoiceImeAppTest {
    private val app = RuntimeEnvironment.getApplication() as VoiceImeApp

    @Test fun startSendsTheCrashLeftByAnEarlierRunAndConfiguresWorkManager() {
        // An earlier run crashed while the gateway was out of reach.
        System.setProperty("voiceime.api_base_url", "http://127.0.0.1:9")
        CrashLog.write(app, IllegalStateException("earlier run"))
        val gateway = VoiceGateway()
        try {
            System.setProperty("voiceime.api_base_url", gateway.start())
            // onCreate is called again by hand after the base URL points at the gateway.
            app.onCreate()
            val end = System.currentTimeMillis() + 20_000
            while (gateway.crashes.none { it.contains("earlier run") }) {
                check(System.currentTimeMillis() < end) { "crash not sent" }
                Thread.sleep(20)
            }
            // The crash stays readable locally after it is sent.
            assertTrue(CrashLog.read(app)!!.contains("IllegalStateException: earlier run"))
        } finally {
            System.clearProperty("voiceime.api_base_url")
            gateway.close()
        }
        val config = WorkManager.getInstance(app).configuration
        // Jobs scheduled through WorkManager get ids only in 10000 to 20000.
        assertEquals(10000, config.minJobSchedulerId)
        assertEquals(20000, config.maxJobSchedulerId)
    }

    @Test fun crashesThrownAtOneLineShareAFingerprintWhateverTheirMessage() {
        System.setProperty("voiceime.api_base_url", "http://127.0.0.1:9")
        try {
            // Both exceptions are built at the same line inside the lambda, so only their messages
            // differ.
            val prints = listOf("hk.ixbenex.voiceime first", "hk.ixbenex.voiceime second").map { message ->
                CrashLog.write(app, IllegalStateException(message))
                JSONObject(app.getFileStreamPath("last_crash.json").readText()).getString("fingerprint")
            }
            assertEquals(prints[0], prints[1])
        } finally {
            System.clearProperty("voiceime.api_base_url")
        }
    }
}
