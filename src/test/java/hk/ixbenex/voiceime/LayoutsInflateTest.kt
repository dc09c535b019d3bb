/*
 * Inflates each layout the app uses, under the theme it uses at runtime, and asserts that every
 * view id the code looks up is present and is an instance of the class it is cast to. A renamed id
 * or a changed widget type then fails here instead of crashing on a device. A helper checks pairs
 * of id and class. A recursive walk collects string tags for keys that are found by tag, not by
 * id. Beyond types, the tests also pin structural facts the code relies on: child order, parents,
 * and which views carry tags.
 */
package hk.ixbenex.voiceime

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.emoji2.emojipicker.EmojiPickerView
import hk.ixbenex.voiceime.keyboard.IdleBarRow
import hk.ixbenex.voiceime.keyboard.InkKeyboardSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each layout the code inflates holds the views it looks up, of the classes it casts them to. */
@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Inflates with no parent view, so the style given, AppTheme unless a caller passes another,
     * is the only source for the theme attributes the layout resolves.
     */
    private fun inflate(layout: Int, theme: Int = R.style.AppTheme): View =
        LayoutInflater.from(ContextThemeWrapper(app, theme)).inflate(layout, null)

    /**
     * Each pair maps an id to an expected class. findViewById returns null for a missing id, and
     * isInstance(null) is false, so a missing view and a wrong type both fail. The message gives
     * the resource entry name and the view that was found.
     */
    private fun View.check(vararg views: Pair<Int, Class<*>>) = views.forEach { (id, type) ->
        val view = findViewById<View>(id)
        assertTrue("${resources.getResourceEntryName(id)}: $view", type.isInstance(view))
    }

    /**
     * Collects the String tags of a view and all its descendants in depth-first order. The safe
     * cast skips null tags and tags that are not Strings.
     */
    private fun tags(v: View): List<String> = listOfNotNull(v.tag as? String) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { tags(v.getChildAt(it)) } else emptyList()

    @Test
    fun inputViewHoldsTheKeyboard() {
        val root = inflate(R.layout.ime_view)
        root.check(
            R.id.english_body to InkKeyboardSurface::class.java, R.id.idle_tools to IdleBarRow::class.java,
            R.id.english_chrome to FrameLayout::class.java, R.id.keyboard_stack to FrameLayout::class.java,
            R.id.candidate_expanded to FrameLayout::class.java, R.id.suggest_bar to HorizontalScrollView::class.java,
            R.id.suggest_row to LinearLayout::class.java, R.id.idle_left to LinearLayout::class.java,
            R.id.idle_right to LinearLayout::class.java, R.id.key_screenshot to ImageView::class.java,
            R.id.key_shift to ImageView::class.java, R.id.key_layer to TextView::class.java,
            R.id.key_enter_en to TextView::class.java, R.id.key_enter_num to TextView::class.java,
            R.id.clip_history_list to ListView::class.java, R.id.status to TextView::class.java,
        )
        // EnglishSuggestBar adds its More button to the bar's parent; IdleBarRow sizes its three children.
        assertTrue(root.findViewById<View>(R.id.suggest_bar).parent is FrameLayout)
        val idle = root.findViewById<ViewGroup>(R.id.idle_tools)
        // The ids are compared as an ordered list, so swapping two children or adding a fourth
        // child fails even when every id is present.
        assertEquals(listOf(R.id.idle_left_scroll, R.id.chrome_status, R.id.idle_right_scroll),
            (0 until idle.childCount).map { idle.getChildAt(it).id })
        // The clip panel finds its manage button inside itself; overlays are children of the stack.
        assertTrue(root.findViewById<View>(R.id.clip_history).findViewById<View>(R.id.clip_manage) != null)
        assertEquals(root.findViewById<View>(R.id.keyboard_stack), root.findViewById<View>(R.id.emoji_overlay).parent)
        // Letter keys by tag, digit keys on the letters and symbols layers, punctuation keys.
        val letters = tags(root.findViewById(R.id.letters_layer))
        // The letters layer must also carry the ten digit tags. containsAll ignores order and any
        // extra tags.
        assertTrue(letters.containsAll(('a'..'z').map { it.toString() } + ('0'..'9').map { it.toString() }))
        assertTrue(tags(root.findViewById(R.id.symbols_layer)).containsAll(listOf("0", "9", "@", "\"", "'", "?")))
        assertEquals(listOf("，", "。", "？"), listOf(R.id.punct_comma, R.id.punct_period, R.id.punct_question)
            .map { root.findViewById<View>(it).tag })
        assertTrue(root.findViewById<View>(R.id.key_enter_num).tag == null)
        // Inflating a ViewStub replaces it in its parent and returns the new view, which must be
        // the emoji picker class.
        assertTrue(root.findViewById<ViewStub>(R.id.emoji_picker_stub).inflate() is EmojiPickerView)
    }

    @Test
    fun screensHoldTheirWidgets() {
        inflate(R.layout.activity_settings).check(
            R.id.http_fallback to Switch::class.java, R.id.clipboard_history to Switch::class.java,
            R.id.voice_diagnostic_upload to Switch::class.java, R.id.voice_diagnostic_text to Switch::class.java,
            R.id.ink_auto_commit to Switch::class.java, R.id.asr_method to RadioGroup::class.java,
            R.id.asr_stream to RadioButton::class.java, R.id.letter_text_scale to RadioGroup::class.java,
            R.id.suggest_text_extra to RadioButton::class.java, R.id.invite_code to EditText::class.java,
            R.id.update_progress to ProgressBar::class.java, R.id.user_phrases_list to LinearLayout::class.java,
            R.id.ink_auto_delay to Spinner::class.java, R.id.stroke_any to Spinner::class.java,
            R.id.tab_about to TextView::class.java, R.id.submit to Button::class.java,
        )
        inflate(R.layout.activity_action_layout).check(
            R.id.preview_row to LinearLayout::class.java, R.id.insert_list to LinearLayout::class.java,
            R.id.digit_hold_list to LinearLayout::class.java, R.id.insert_label to EditText::class.java,
            R.id.chip_remove to Button::class.java, R.id.slot_screenshot_tap to Spinner::class.java,
        )
        inflate(R.layout.item_key_slot).check(R.id.slot_label to TextView::class.java, R.id.slot_spinner to Spinner::class.java)
        inflate(R.layout.item_insert_row).check(R.id.insert_row_delete to Button::class.java)
        // ArrayAdapter without a text view id needs a TextView root.
        assertTrue(inflate(R.layout.settings_spinner_item) is TextView)
        assertTrue(inflate(R.layout.settings_spinner_dropdown_item) is TextView)
        // The clipboard screen is inflated with ClipboardTheme instead of AppTheme. Its switch is
        // checked as AppCompat's SwitchCompat, while the settings screen's switches are the
        // platform Switch.
        inflate(R.layout.activity_clipboard, R.style.ClipboardTheme).check(
            R.id.clipboard_recording to SwitchCompat::class.java, R.id.clipboard_search to EditText::class.java,
            R.id.clipboard_kind to Spinner::class.java, R.id.clipboard_entries to ListView::class.java,
            R.id.clipboard_delete_filtered to Button::class.java,
        )
    }
}
