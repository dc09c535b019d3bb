package hk.ixbenex.voiceime

import android.view.View
import android.widget.LinearLayout
import androidx.core.util.Consumer
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.emoji2.emojipicker.EmojiViewItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The emoji chip of the service's idle bar opens the picker overlay; a picked emoji is committed. */
@RunWith(RobolectricTestRunner::class)
class EmojiOverlayTest {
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
}
