/*
 * Checks that a newer release on the stub gateway turns the input view's status text into the
 * update hint, and that tapping the hint starts the settings activity on its about tab. The
 * gateway's URL goes into a system property before the harness is built, so the service reads it
 * when it starts.
 */
package hk.ixbenex.voiceime

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.VoiceGateway

/** Job 16: a newer release on the gateway turns the IME bar into a tappable hint that opens the about tab. */
@RunWith(RobolectricTestRunner::class)
class ImeUpdateHintTest {
    @get:Rule val folder = TemporaryFolder()
    private val gateway by lazy { VoiceGateway(folder.root) }

    /**
     * Clearing the property after each test keeps later tests in the same JVM from reaching this
     * closed gateway.
     */
    @After fun stop() {
        System.clearProperty("voiceime.api_base_url")
        gateway.close()
    }

    @Test fun newerReleaseShowsTappableHintThatOpensAbout() {
        folder.newFile("version.json").writeText(
            """{"versionCode":102,"versionName":"0.4.72","apk":"voice-ime-0.4.72.apk","notes":"修正"}""",
        )
        System.setProperty("voiceime.api_base_url", gateway.start())
        val h = ImeHarness(VoiceImeService::class.java)
        val status = h.inputView.findViewById<TextView>(R.id.chrome_status)
        // The hint comes from a background request, so the loop polls for up to 30 seconds and
        // idles the main looper between sleeps to run the updates it posts.
        val end = System.currentTimeMillis() + 30_000
        while (status.text.toString() != "有更新") {
            check(System.currentTimeMillis() < end) { "no hint: '${status.text}'" }
            Thread.sleep(20)
            h.idle()
        }
        status.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        assertEquals("about", started.getStringExtra("tab"))
    }
}
