package hk.ixbenex.voiceime

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.util.Consumer
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.emoji2.emojipicker.EmojiViewItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import hk.ixbenex.voiceime.keyboard.InkKeyboardSurface
import java.time.Duration

/** Keyboard jobs through the input view VoiceImeService builds, on a bound EditText. */
@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    @Test
    fun emojiChipOpensThePickerAndCommitsThePick() {
        val ime = ImeHarness(VoiceImeService::class.java)
        val view = ime.inputView
        val left = view.findViewById<LinearLayout>(R.id.idle_left)
        val emoji = view.context.getString(R.string.key_emoji_cd)
        (0 until left.childCount).map { left.getChildAt(it) }.first { it.contentDescription == emoji }.performClick()
        ime.idle()
        val overlay = view.findViewById<View>(R.id.emoji_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // The picker lists only emoji its font can draw, which the test's font cannot; the tap on
        // one is played through the listener the picker was given.
        val picker = (overlay as LinearLayout).let { o -> (0 until o.childCount).map { o.getChildAt(it) } }
            .filterIsInstance<EmojiPickerView>().single()
        val field = EmojiPickerView::class.java.getDeclaredField("onEmojiPickedListener").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(picker) as Consumer<EmojiViewItem>).accept(EmojiViewItem("😀", emptyList()))
        ime.idle()
        assertEquals("😀", ime.text())
    }

    @Test
    fun handwritingOverTheLettersCommitsTheRecognizedCharacter() {
        val ime = ImeHarness(VoiceImeService::class.java)
        // One horizontal stroke across the letter keys; zinnia, behind the ML Kit stand-in, reads
        // it as 一 and the idle auto-commit types it into the editor the service is bound to.
        val surface = ime.inputView.findViewById<InkKeyboardSurface>(R.id.english_body)
        val letters = surface.findViewById<ViewGroup>(R.id.letters_layer)
        fun centre(tag: String): Pair<Float, Float> {
            // The harness window is not attached, so the offset is summed up the parents.
            val v = letters.findViewWithTag<View>(tag)
            var x = v.width / 2f
            var y = v.height / 2f
            var c = v
            while (c !== surface) { x += c.left; y += c.top; c = c.parent as View }
            return x to y
        }
        val (x0, y) = centre("a")
        val (x1, _) = centre("l")
        val down = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0))
        for (i in 1..10) {
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0))
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 220L, MotionEvent.ACTION_UP, x1, y, 0))
        repeat(300) {
            if (ime.text().isNotEmpty()) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals("一", ime.text())
    }
}
