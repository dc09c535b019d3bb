package hk.ixbenex.voiceime

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.widget.ImageView
import android.widget.TextView
import hk.ixbenex.voiceime.ime.UserPhrase
import hk.ixbenex.voiceime.keyboard.InkKeyboardSurface
import hk.ixbenex.voiceime.pref.UserPhrasesStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The typing jobs, each through VoiceImeService's input view into a real editor. */
@RunWith(RobolectricTestRunner::class)
class ImeTypingJobsTest {
    private val h = ImeHarness(VoiceImeService::class.java, InputType.TYPE_CLASS_TEXT)
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun destroy() = h.service.onDestroy()

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun click(view: View) { assertTrue(view.performClick()); h.idle(); reportSelection() }

    /** The device's part: the framework tells the IME of each selection or composing change. */
    private var reported = listOf(0, 0, -1, -1)
    private fun reportSelection() {
        val t = h.editor.text
        val now = listOf(Selection.getSelectionStart(t), Selection.getSelectionEnd(t),
            BaseInputConnection.getComposingSpanStart(t), BaseInputConnection.getComposingSpanEnd(t))
        if (now == reported) return
        h.service.onUpdateSelection(reported[0], reported[1], now[0], now[1], now[2], now[3])
        reported = now
        h.idle()
    }
    private fun type(code: String) = code.forEach { click(h.inputView.findViewWithTag<View>(it.toString())) }

    /** Texts shown in the suggestion strip. */
    private fun chips(): List<String> =
        views(h.inputView.findViewById(R.id.suggest_row)).filterIsInstance<TextView>().map { it.text.toString() }

    private fun pick(text: String) = click(
        views(h.inputView.findViewById(R.id.suggest_row)).filterIsInstance<TextView>()
            .firstOrNull { it.text.toString() == text || it.text.toString() == "$text 筆" }
            ?: throw AssertionError("no chip $text in ${chips()}"),
    )

    private fun waitFor(what: () -> Boolean) {
        repeat(800) { if (what()) return; h.idle(); Thread.sleep(25) }
        assertTrue(what())
    }

    @Test
    fun englishLettersWithShiftAndAPickedSuggestion() {
        click(h.inputView.findViewById(R.id.key_shift))
        type("wat") // no Sucheng phrase starts with wat, so dictionary words follow
        assertEquals("Wat", h.text())
        assertEquals(listOf(3, 3, 0, 3), reported) // still composing
        assertTrue(chips().toString(), chips().containsAll(listOf("Wat", "water")))
        pick("water")
        assertEquals("water", h.text())
    }

    @Test
    fun suchengPickAssociationLearnedFollowRememberAndFrequency() {
        type("hi")
        assertEquals(listOf("hi", "的", "我"), chips().take(3))
        pick("我")
        assertEquals("我", h.text())
        pick("們") // association chip
        assertEquals("我們", h.text())
        // Two lian-da phrases in a row teach the pair; the next 我們 offers 你好 as a learned follow.
        type("hion"); pick("我們"); type("ofvd"); pick("你好")
        type("hion"); pick("我們")
        assertEquals("你好", chips().first())
        pick("你好")
        assertEquals("我們我們你好我們你好", h.text())
        // Frequency learning: 我 was picked for "hi" and now leads the row.
        type("hi")
        assertEquals(listOf("hi", "我", "的"), chips().take(3))
        // 的 then 我 from single codes: the official table lacks 的我, so it is kept as a user phrase.
        pick("的"); type("hi"); pick("我")
        assertTrue(UserPhrase("hihi", "的我") in UserPhrasesStore(h.service).load())
        type("hihi")
        assertEquals("的我", chips()[1])
        pick("的我"); type("ov"); pick("食"); type("ootd"); pick("飲茶")
        assertEquals("我們我們你好我們你好的我的我食飲茶", h.text())
    }

    // Stroke chips show only for glyphs the font draws; legacy graphics draws none, so the real fonts stand in.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun strokeSequenceToCandidatesAndCommit() {
        type("ojukuukoj") // 丿 丶 一 𠃌 一 一 𠃌 丿 丶 on the default stroke keys
        assertTrue(chips().toString(), "食 筆" in chips())
        pick("食")
        assertEquals("食", h.text())
    }

    @Test
    fun handwritingOverTheKeysPickedAndAutoCommitted() {
        val surface = h.inputView.findViewById<InkKeyboardSurface>(R.id.english_body)
        val bar = h.inputView.findViewById<ViewGroup>(R.id.english_chrome)
        val row = Rect().also { h.inputView.findViewWithTag<View>("g").getDrawingRect(it) }
        surface.offsetDescendantRectToMyCoords(h.inputView.findViewWithTag("g"), row)
        fun stroke() {
            val t = SystemClock.uptimeMillis()
            val y = row.exactCenterY()
            for ((i, x) in listOf(100f, 300f, 500f, 700f, 900f).withIndex()) {
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0))
            }
            h.idle()
        }
        fun candidates() = views(bar).filterIsInstance<TextView>().map { it.text.toString() }.filter { it == "一" || it == "二" }
        // Recognition runs 200 ms after the stroke; time moves only to the tasks due that soon,
        // so the 1.5 s auto-commit stays pending while the candidate is picked by hand.
        stroke()
        waitFor {
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            if (next in 1..300) looper.idleFor(Duration.ofMillis(next))
            candidates().isNotEmpty()
        }
        assertEquals("", h.text())
        click(views(bar).filterIsInstance<TextView>().first { it.text.toString() == "一" })
        assertEquals("一", h.text())
        stroke()
        waitFor { looper.idleFor(Duration.ofMillis(50)); h.text() == "一一" }
    }

    @Test
    fun lookupPanelListsCommittedCharactersAndKeepsAFavourite() {
        type("hi"); pick("我")
        // The panel reads only while shown in a window: the device's part.
        h.activity.addContentView(h.inputView.parent as View, ViewGroup.LayoutParams(1080, 1800))
        click(views(h.inputView).first { it.contentDescription == "查碼" })
        val list = h.inputView.findViewById<ViewGroup>(R.id.keyboard_stack)
        fun rows() = views(list).filterIsInstance<TextView>().map { it.text.toString() }
        waitFor { "我" in rows() }
        assertTrue(rows().toString(), rows().any { it.contains("HI") })
        click(views(list).filterIsInstance<ImageView>().first { it.contentDescription == "收藏「我」" })
        click(views(list).first { it is TextView && it.text.toString().startsWith("收藏 (") })
        waitFor { "收藏 (1)" in rows() && "我" in rows() }
    }
}
