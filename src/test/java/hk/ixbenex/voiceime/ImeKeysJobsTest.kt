/*
 * Every test builds a VoiceImeService harness through ime(). It presses keys with raw touch
 * events, where a hold advances looper time between down and up, or with performClick. Assertions
 * check the editor's text, selection, editor actions, clipboard and started activities. Keys are
 * found by id, letters by view tag inside a layer, and chips by content description across both
 * idle rows. Tests that change the action layout store it with saveLayout before building the
 * harness that should see it.
 */
package hk.ixbenex.voiceime

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.TextView
import hk.ixbenex.voiceime.ime.ChipBinding
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.UserInsert
import hk.ixbenex.voiceime.ime.defaultActionLayout
import hk.ixbenex.voiceime.pref.ImePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Editing keys, idle-bar chips and select-all/Copy through the input view VoiceImeService builds. */
@RunWith(RobolectricTestRunner::class)
class ImeKeysJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The harness starts input once in its init; start() runs again only when options or text were
     * set, so the new EditorInfo carries them.
     */
    private fun ime(type: Int = InputType.TYPE_CLASS_TEXT, options: Int = 0, text: String = ""): ImeHarness<VoiceImeService> {
        val h = ImeHarness(VoiceImeService::class.java, type)
        h.editor.imeOptions = options
        h.editor.setText(text)
        h.editor.setSelection(text.length)
        if (options != 0 || text.isNotEmpty()) h.start()
        // On a device the input view sits in the IME's window: attach it, so posted clicks and holds run.
        h.activity.addContentView(h.inputView.parent as View, ViewGroup.LayoutParams(-1, -2))
        h.idle()
        return h
    }

    private fun ImeHarness<*>.key(id: Int): View = inputView.findViewById(id)

    private fun ImeHarness<*>.tagged(tag: String, layer: Int = R.id.letters_layer): View =
        inputView.findViewById<View>(layer).findViewWithTag(tag)

    /**
     * Searches idle_left, then idle_right; first() throws if no chip has that description.
     */
    private fun ImeHarness<*>.chip(desc: String): View = listOf(R.id.idle_left, R.id.idle_right)
        .map { inputView.findViewById<ViewGroup>(it) }
        .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
        .first { it.contentDescription == desc }

    /**
     * Sends one single-pointer event at the given x, by default the horizontal centre, and the
     * vertical centre, then recycles it.
     */
    private fun touch(v: View, action: Int, x: Float = v.width / 2f) {
        val t = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, action, x, v.height / 2f, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun ImeHarness<*>.tap(v: View) { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP); idle() }

    /**
     * Keeps the finger down while the main looper advances ms (450 by default), so long-press and
     * repeat timers fire before the up.
     */
    private fun ImeHarness<*>.hold(v: View, ms: Long = 450) {
        touch(v, MotionEvent.ACTION_DOWN)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        touch(v, MotionEvent.ACTION_UP)
        idle()
    }

    /**
     * The edit is applied to defaultActionLayout(), not to whatever is stored, so each test's
     * layout is defaults plus its own change.
     */
    private fun saveLayout(edit: (hk.ixbenex.voiceime.ime.ActionLayout) -> hk.ixbenex.voiceime.ime.ActionLayout) =
        ImePrefs(app).setActionLayout(edit(defaultActionLayout()))

    @Test
    fun spaceTapsAndSwipesTheCursor() {
        val h = ime()
        val space = h.key(R.id.key_space_en)
        h.tap(space)
        assertEquals(" ", h.text())
        h.editor.setText("hello")
        h.editor.setSelection(5)
        val step = 16f * app.resources.displayMetrics.density
        val x = space.width / 2f
        touch(space, MotionEvent.ACTION_DOWN, x)
        touch(space, MotionEvent.ACTION_MOVE, x - step)
        // In total the finger moves 48 dp left; 36 dp of that lies past the 12 dp start, which is
        // two whole 16 dp steps, so the cursor goes from 5 to 3.
        touch(space, MotionEvent.ACTION_MOVE, x - 3 * step)
        touch(space, MotionEvent.ACTION_UP, x - 3 * step)
        h.idle()
        assertEquals("hello", h.text())
        // The swipe starts past 12 dp; from there each 16 dp steps one character.
        assertEquals(3, h.editor.selectionStart)
    }

    @Test
    fun enterShowsItsCaptionAndRunsTheActionOrANewline() {
        // With IME_ACTION_SEARCH in imeOptions, enter shows the search caption and a tap sends
        // that action to the editor's listener.
        val h = ime(options = EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        h.editor.setOnEditorActionListener { _, id, _ -> action = id; true }
        val enter = h.key(R.id.key_enter_en) as TextView
        assertEquals(app.getString(R.string.key_enter_search), enter.text.toString())
        h.tap(enter)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        saveLayout { it.copy(keyBinds = it.keyBinds + (KeySlot.EnterHold to "ins.a1"), inserts = listOf(UserInsert("ins.a1", "早", "早晨"))) }
        val multi = ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, text = "a")
        // In a multi-line field a tap on enter types a newline, and a hold runs the insert bound
        // to EnterHold, giving "a\n早晨".
        multi.tap(multi.key(R.id.key_enter_en))
        multi.hold(multi.key(R.id.key_enter_en))
        assertEquals("a\n早晨", multi.text())
    }

    @Test
    fun backspaceDeletesOnceThenRepeatsWhileHeld() {
        val h = ime(text = "abcdefghij")
        val bs = h.key(R.id.key_backspace_en)
        h.tap(bs)
        assertEquals("abcdefghi", h.text())
        // The hold lasts 400 + 3 × 50 + 10 = 560 ms; after the tap leaves nine characters, the
        // check allows four or five to remain.
        h.hold(bs, 400 + 3 * 50 + 10)
        assertTrue(h.text(), h.text().length in 4..5)
        // While a word is composing, backspace shortens the draft rather than the field.
        val w = ime()
        // Clicking letters builds a composing draft; backspace drops the "i", and space commits
        // the draft with a space.
        for (c in "hi") w.tagged(c.toString()).performClick()
        w.tap(w.key(R.id.key_backspace_en))
        w.tap(w.key(R.id.key_space_en))
        assertEquals("h ", w.text())
    }

    @Test
    fun commaDoubleTapBecomesAPeriod() {
        val h = ime()
        for (c in "hi") h.tagged(c.toString()).performClick()
        val comma = h.key(R.id.key_comma_en)
        comma.performClick(); h.idle()
        assertEquals("hi,", h.text())
        // The second comma turns the first into a period; trim() allows for a space that may
        // follow it.
        comma.performClick(); h.idle()
        assertEquals("hi.", h.text().trim())
    }

    @Test
    fun symbolPagesTypeMarksAndADigitHoldInsertsItsSlot() {
        // Binds Digit1Hold to an insert, so on the symbols page a tap on 1 types "1" and a hold
        // types the payload.
        saveLayout { it.copy(keyBinds = it.keyBinds + (KeySlot.Digit1Hold to "ins.a1"), inserts = listOf(UserInsert("ins.a1", "早", "早晨"))) }
        val h = ime()
        h.key(R.id.key_layer).performClick(); h.idle()
        assertEquals(View.VISIBLE, h.key(R.id.symbols_layer).visibility)
        val one = h.tagged("1", R.id.symbols_layer)
        h.tap(one)
        h.hold(one)
        h.key(R.id.key_symbols_more).performClick(); h.idle()
        assertEquals(View.VISIBLE, h.key(R.id.symbols_more_layer).visibility)
        h.tagged("€", R.id.symbols_more_layer).performClick(); h.idle()
        assertEquals("1早晨€", h.text())
    }

    @Test
    fun fieldsShowTheirBoardAndTheNumberBoardTypes() {
        val text = ime()
        assertEquals(View.VISIBLE, text.key(R.id.letters_layer).visibility)
        assertEquals(View.GONE, text.key(R.id.number_body).visibility)
        // The mic chip is shown and enabled in a plain text field but not both in a password
        // field.
        assertTrue(text.chip(app.getString(R.string.key_mic_cd)).let { it.isShown && it.isEnabled })
        val pw = ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertFalse(pw.chip(app.getString(R.string.key_mic_cd)).let { it.isShown && it.isEnabled })
        val num = ime(InputType.TYPE_CLASS_NUMBER)
        assertEquals(View.VISIBLE, num.key(R.id.number_body).visibility)
        assertFalse(num.key(R.id.letters_layer).isShown)
        // Typing 7, then 2, then a backspace leaves "7"; with no imeOptions the number board's
        // enter sends IME_ACTION_DONE.
        num.tagged("7", R.id.number_body).performClick(); num.idle()
        num.tagged("2", R.id.number_body).performClick(); num.idle()
        num.tap(num.key(R.id.key_backspace_num))
        assertEquals("7", num.text())
        var action = -1
        num.editor.setOnEditorActionListener { _, id, _ -> action = id; true }
        num.tap(num.key(R.id.key_enter_num))
        assertEquals(EditorInfo.IME_ACTION_DONE, action)
    }

    @Test
    fun idleBarChipsDispatchAUserInsertAndPaste() {
        // Appends a chip for the insert to the left idle bar; the chip shows the insert's label.
        saveLayout { it.copy(idleBar = it.idleBar.copy(left = it.idleBar.left + ChipBinding("ins.a1")), inserts = listOf(UserInsert("ins.a1", "早", "早晨"))) }
        val h = ime()
        h.chip("早").performClick(); h.idle()
        assertEquals("早晨", h.text())
        (app.getSystemService(ClipboardManager::class.java)).setPrimaryClip(ClipData.newPlainText("t", "你好"))
        h.chip(app.getString(R.string.key_paste_history_cd)).performClick()
        // Paste ends asynchronously, so this polls up to 50 times at 20 ms until the text changes.
        for (i in 0 until 50) { if (h.text() != "早晨") break; Thread.sleep(20); h.idle() }
        assertEquals("早晨你好", h.text())
        h.chip(app.getString(R.string.key_settings_cd)).performClick(); h.idle()
        assertEquals(SettingsActivity::class.java.name, org.robolectric.Shadows.shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun spaceHoldSelectsAllAndCopyPutsTheTextOnTheClipboard() {
        // A password field is selected but offers no Copy.
        val pw = ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, text = "secret")
        // Holding space in a password field selects all six characters, but no popup window is
        // created.
        pw.hold(pw.key(R.id.key_space_en))
        assertEquals(0 to 6, pw.editor.selectionStart to pw.editor.selectionEnd)
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).latestPopupWindow)
        val h = ime(text = "你好世界")
        h.hold(h.key(R.id.key_space_en))
        assertEquals(0 to 4, h.editor.selectionStart to h.editor.selectionEnd)
        val popup = org.robolectric.Shadows.shadowOf(app).latestPopupWindow as PopupWindow
        assertTrue(popup.isShowing)
        // The popup's content is either the Copy TextView itself or a group whose first child is
        // that view.
        val copy = popup.contentView.let { if (it is TextView) it else (it as ViewGroup).getChildAt(0) }
        copy.performClick(); h.idle()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip
        assertEquals("你好世界", clip?.getItemAt(0)?.text?.toString())
    }
}
