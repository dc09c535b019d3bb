package hk.ixbenex.voiceime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.gateway.VoiceGateway
import java.io.File

/**
 * The start, the host's part only: starts the gateway stand-in and points the app at it, then opens
 * VoiceImeApp, the launcher SettingsActivity and VoiceImeService's input view on a text field as a
 * phone would, with an ANDROID_ID as a phone has, saves a PNG of each screen under target/ and prints
 * the IME's status line and the settings screen's key status.
 * Run: mvn -B test -Dtest=AppStart (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        val gateway = VoiceGateway(File("target/updates").apply { mkdirs() })
        System.setProperty("voiceime.api_base_url", gateway.start())
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "start-device")
        try {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val status = settings.findViewById<TextView>(R.id.settings_status)
            val end = System.currentTimeMillis() + 30_000
            while (status.text.toString() == settings.getString(R.string.settings_not_enabled) && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                ShadowLooper.idleMainLooper()
            }
            save(settings.window.decorView, "settings")
            val ime = ImeHarness(VoiceImeService::class.java)
            save(ime.inputView, "keyboard")
            println("IME status: " + ime.inputView.findViewById<TextView>(R.id.status).text)
            println("Key status: " + status.text)
        } finally {
            gateway.close()
        }
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        view.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path} (${bitmap.width}x${bitmap.height})")
    }
}
