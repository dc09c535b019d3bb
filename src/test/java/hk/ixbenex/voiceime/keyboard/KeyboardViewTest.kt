package hk.ixbenex.voiceime.keyboard

import android.app.Activity
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.CandidateKind
import hk.ixbenex.voiceime.ime.SuggestChip
import hk.ixbenex.voiceime.ime.ChipBinding
import hk.ixbenex.voiceime.ime.IdleBarLayout
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.UserInsert
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.defaultActionLayout
import hk.ixbenex.voiceime.ime.EnglishDict
import hk.ixbenex.voiceime.ime.StrokeDictionary
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.pref.SuchengFreqStore
import hk.ixbenex.voiceime.pref.UserPhrasesStore
import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The keyboard as VoiceImeService joins it (ImeChrome.attach with SpaceSwipe, BackspaceKey and
 * ActionHost), on a real inflated ime_view, typing into an EditText's InputConnection.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    private lateinit var activity: Activity
    private lateinit var edit: EditText
    private lateinit var ic: InputConnection
    private lateinit var root: View
    private lateinit var chrome: ImeChrome
    private lateinit var host: ActionHost
    private lateinit var freq: SuchengFreqStore
    private lateinit var lookup: LookupHistory
    private lateinit var table: SuchengTable
    private var layout: ActionLayout = defaultActionLayout()
    private val actions = mutableListOf<String>()

    private fun start(inputType: Int = InputType.TYPE_CLASS_TEXT) {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        edit = EditText(activity).apply { this.inputType = inputType }
        root = LayoutInflater.from(activity).inflate(R.layout.ime_view, null)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit)
            addView(root)
        })
        edit.requestFocus()
        ic = edit.onCreateInputConnection(EditorInfo())!!
        val handler = Handler(Looper.getMainLooper())
        freq = SuchengFreqStore(activity)
        lookup = LookupHistory(activity)
        table = SuchengTable.fromCangjieLines(
            listOf("你\tonf", "佛\tolf", "好\tvnd", "嗎\truf", "我\thqi"),
            listOf("你\t900", "佛\t100", "好\t800", "嗎\t500", "我\t700"),
        )
        // As the service commits keyboard text: committed text goes into the lookup history.
        val commit: (String) -> Unit = { if (ic.commitText(it, 1)) lookup.record(it, true) }
        val phrases = UserPhrasesStore(activity)
        val backspace = BackspaceKey(
            handler = handler,
            voiceRecording = { false },
            cancelVoice = {},
            cancelVoiceForKeyboard = {},
            conn = { ic },
        )
        val space = SpaceSwipe(
            handler = handler,
            density = { activity.resources.displayMetrics.density },
            conn = { ic },
            language = { layout },
            hasEnglishDraft = { chrome.hasDraft() },
            onSpaceTap = { chrome.onEnglishSpaceTap() },
            onSwipeLeft = { chrome.finishEnglishDraft() },
            onSwipeStart = {},
            onSwipeCommit = {},
            onSwipeAction = { id -> dispatchAction(host, layout, id) },
        )
        host = ActionHost(
            voiceCancelForKeyboard = {},
            finishEnglishDraft = { chrome.finishEnglishDraft() },
            voiceCancelIfRecording = { false },
            collapseOverlays = {},
            paste = { actions += "paste" },
            pasteMenu = { actions += "clip_history"; true },
            settings = { actions += "settings" },
            emoji = { actions += "emoji" },
            mic = { _, _ -> true },
            commitText = commit,
            switchAway = {},
            selectAll = { actions += "select_all" },
            enter = { actions += "enter" },
            space = { chrome.onEnglishSpaceTap() },
            lookup = { actions += "lookup" },
        )
        chrome = ImeChrome.attach(
            root = root,
            englishDict = EnglishDict.fromLines(listOf("hello", "help", "held", "he", "helmet", "helper", "helpful", "helicopter", "helium", "helix", "hell", "helm")),
            suchengTable = table,
            suchengAssoc = SuchengAssoc.fromLines(listOf("佛\t山")),
            suchengPhrases = SuchengPhrases.fromEncodedLines(listOf("ofvd\t你好\t1000", "hirf\t我嗎\t10")),
            cancelVoice = {},
            cursor = { readEditorCursor(ic) },
            conn = { ic },
            commitText = commit,
            setComposingText = { ic.setComposingText(it, 1) },
            finishComposingText = { ic.finishComposingText() },
            delete = { backspace.deleteOnce() },
            onEnter = { actions += "editor_enter" },
            onSpaceTouch = { v, e -> space.onTouch(v, e) },
            onBackspaceTouch = { v, e -> backspace.onTouch(v, e) },
            actionHost = host,
            layout = { layout },
            loadSuchengFreq = { freq.load() },
            recordSuchengPick = { code, word -> freq.record(code, word) },
            loadUserPhrases = { phrases.load() },
            addUserPhrase = { enc, word -> phrases.add(enc, word) },
        )
        backspace.setInterceptDelete { chrome.consumeBackspace() }
        backspace.bindClicks(root)
        space.bindClicks(root)
        val kind = when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER -> FieldKind.Number
            else -> FieldKind.Text
        }
        chrome.apply(kind, false, inputType, EditorInfo.IME_ACTION_UNSPECIFIED)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text() = edit.text.toString()

    private fun key(tag: String): View = root.findViewById<ViewGroup>(R.id.letters_layer).findViewWithTag(tag)

    private fun type(letters: String) = letters.forEach { key(it.toString()).performClick() }

    private fun chips(): List<String> {
        val row = root.findViewById<LinearLayout>(R.id.suggest_row)
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun ViewGroup.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == text }

    private fun pick(chip: String) {
        val row = root.findViewById<LinearLayout>(R.id.suggest_row)
        (0 until row.childCount).map { row.getChildAt(it) as TextView }
            .first { it.text.toString() == chip }.performClick()
        idle()
    }

    /** Runs the main looper until [done], while background work (the lookup store) finishes. */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    private fun touch(view: View, action: Int, x: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
    }

    @Test
    fun englishLettersWithShiftAndAPickedSuggestion() {
        start()
        root.findViewById<View>(R.id.key_shift).performClick()
        type("hel")
        idle()
        assertEquals("Hel", text())
        assertEquals(listOf("Hel", "hello", "help"), chips().take(3))
        // More opens the panel holding every candidate; a pick there replaces the draft.
        val bar = root.findViewById<View>(R.id.suggest_bar).parent as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }
            .first { it is TextView && it.text == activity.getString(R.string.candidates_more) }.performClick()
        val panel = root.findViewById<ViewGroup>(R.id.candidate_expanded)
        assertEquals(View.VISIBLE, panel.visibility)
        val inPanel = texts(panel)
        assertTrue(inPanel.toString(), inPanel.containsAll(listOf("Hel", "hello", "helicopter", "helix", "helm")))
        panel.findViewWithText("helix").performClick()
        assertEquals("helix", text())
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun suchengPickThenAssociationThenLearnedFollowUp() {
        start()
        type("of")
        idle()
        // Both characters of code "of" are offered; the second is picked.
        assertTrue(chips().toString(), chips().containsAll(listOf("你", "佛")))
        pick("佛")
        assertEquals("佛", text())
        assertEquals(listOf("山"), chips().filter { it == "山" })
        pick("山")
        assertEquals("佛山", text())
        // Two lian-da phrases in a row teach the second as a follow-up of the first.
        type("ofvd"); idle(); pick("你好")
        type("hirf"); idle(); pick("我嗎")
        assertEquals("佛山你好我嗎", text())
        type("ofvd"); idle(); pick("你好")
        assertEquals("我嗎", chips().first())
        pick("我嗎")
        assertEquals("佛山你好我嗎你好我嗎", text())
        assertEquals(2, freq.load()["你好\t我嗎"])
    }

    @Test
    fun editingKeys() {
        start()
        // Space ends the draft with a space; backspace deletes through the field.
        type("he")
        root.findViewById<View>(R.id.key_space_en).let { touch(it, MotionEvent.ACTION_DOWN); touch(it, MotionEvent.ACTION_UP) }
        assertEquals("he ", text())
        root.findViewById<View>(R.id.key_backspace_en).let { touch(it, MotionEvent.ACTION_DOWN); touch(it, MotionEvent.ACTION_UP) }
        assertEquals("he", text())
        // Comma twice quickly becomes a period.
        root.findViewById<View>(R.id.key_comma_en).performClick()
        root.findViewById<View>(R.id.key_comma_en).performClick()
        assertEquals("he.", text())
        // A swipe on the space bar moves the cursor left.
        val bar = root.findViewById<View>(R.id.key_space_en)
        touch(bar, MotionEvent.ACTION_DOWN, 200f)
        val dp = activity.resources.displayMetrics.density
        touch(bar, MotionEvent.ACTION_MOVE, 200f - 13 * dp)
        touch(bar, MotionEvent.ACTION_MOVE, 200f - 30 * dp)
        touch(bar, MotionEvent.ACTION_UP, 200f - 30 * dp)
        assertEquals(2, edit.selectionStart)
        // The symbol page commits its marks at the cursor.
        root.findViewById<View>(R.id.key_layer).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.symbols_layer).visibility)
        root.findViewById<ViewGroup>(R.id.symbols_layer).findViewWithTag<View>("!").performClick()
        assertEquals("he!.", text())
        // Enter's tap reaches the editor action; a hold runs the EnterHold slot.
        root.findViewById<View>(R.id.key_enter_en).performClick()
        assertTrue(actions.toString(), "editor_enter" in actions)
    }

    @Test
    fun enterCaptionFollowsTheEditorAction() {
        start()
        chrome.apply(FieldKind.Text, false, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH)
        assertEquals(activity.getString(R.string.key_enter_search), root.findViewById<TextView>(R.id.key_enter_en).text.toString())
    }

    @Test
    fun numberBoardInANumberField() {
        start(InputType.TYPE_CLASS_NUMBER)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.number_body).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.english_body).visibility)
        root.findViewById<ViewGroup>(R.id.number_body).findViewWithTag<View>("7").performClick()
        root.findViewById<ViewGroup>(R.id.number_body).findViewWithTag<View>("3").performClick()
        assertEquals("73", text())
    }

    @Test
    fun digitHoldAndIdleChipRunUserInserts() {
        val base = defaultActionLayout()
        layout = base.copy(
            idleBar = IdleBarLayout(base.idleBar.left + ChipBinding("ins.sig"), base.idleBar.right),
            keyBinds = base.keyBinds + (KeySlot.Digit1Hold to "ins.sig"),
            inserts = listOf(UserInsert("ins.sig", "簽", "Regards")),
        )
        start()
        // A tap on a digit types it; a hold runs the digit's slot, here a user insert.
        val one = key("1")
        touch(one, MotionEvent.ACTION_DOWN); touch(one, MotionEvent.ACTION_UP)
        assertEquals("1", text())
        touch(one, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        touch(one, MotionEvent.ACTION_UP)
        assertEquals("1Regards", text())
        // Idle-bar chips dispatch their action; the insert chip commits its text.
        val left = root.findViewById<LinearLayout>(R.id.idle_left)
        val chips = (0 until left.childCount).map { left.getChildAt(it) }
        chips.first { it.contentDescription == activity.getString(R.string.key_settings_cd) }.performClick()
        assertEquals(listOf("settings"), actions)
        chips.first { it.contentDescription == "簽" }.performClick()
        assertEquals("1RegardsRegards", text())
    }

    @Test
    fun strokeKeysGiveStrokeCandidates() {
        start()
        // The board on its own: the strip would keep only characters the test font can draw.
        var chips = emptyList<SuggestChip>()
        val board = EnglishBoard()
        board.attach(root.findViewById(R.id.english_body), EnglishBoard.Deps(
            commitText = { ic.commitText(it, 1) },
            setComposing = { ic.setComposingText(it, 1) },
            finishComposing = { ic.finishComposingText() },
            deleteBackward = {},
            onEnter = {},
            onSpaceTouch = { _, _ -> true },
            onBackspaceTouch = { _, _ -> true },
            onSuggestions = { chips = it },
            dict = EnglishDict.fromLines(emptyList()),
            sucheng = table,
            strokes = activity.assets.open("stroke/index.bin").use { StrokeDictionary.fromBytes(it.readBytes()) },
            assoc = SuchengAssoc.EMPTY,
            phrases = SuchengPhrases.EMPTY,
        ))
        // u i u on the default stroke keys is 一丨一 (hsh).
        type("uiu")
        val strokes = chips.filter { it.kind == CandidateKind.Stroke }.map { it.text }
        assertTrue(strokes.toString(), strokes.containsAll(listOf("工", "土")))
        board.onSuggestChip(chips.first { it.text == "土" })
        assertEquals("土", text())
    }

    @Test
    fun lookupPanelListsCommittedCharactersWithTheirCodes() {
        start()
        type("of"); idle(); pick("你")
        val panel = LookupHistoryPanel(root = root, history = lookup, pinyin = table, allowed = { true }, scale = { TypeScale.Default })
        // The write runs on the history's own thread; the panel reads it back.
        Thread.sleep(200)
        panel.show()
        val list = findList(panel.view)!!
        await { list.adapter?.count == 1 }
        await {
            val row = list.adapter.getView(0, null, list) as ViewGroup
            (row.getChildAt(0) as TextView).text == "你" && (row.getChildAt(1) as TextView).text.endsWith("OF")
        }
    }

    private fun findList(v: View): ListView? = when (v) {
        is ListView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findList(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun selectAllThenCopy() {
        start()
        ic.commitText("hello", 1)
        val selection = FieldSelectionActions(host = root, conn = { ic }, canEdit = { true })
        selection.selectAll()
        idle()
        assertEquals(0, edit.selectionStart)
        assertEquals(5, edit.selectionEnd)
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("hello", clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }

    @Test
    fun handwritingStrokeCommitsARecognizedCharacter() {
        start()
        // One horizontal stroke across the letter keys, drawn on the ink surface; the recognizer
        // (zinnia behind the ML Kit stand-in) reads it as 一, and the idle auto-commit types it.
        val surface = root.findViewById<InkKeyboardSurface>(R.id.english_body)
        fun centre(v: View): Pair<Float, Float> {
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            val base = IntArray(2).also { surface.getLocationInWindow(it) }
            return (at[0] - base[0] + v.width / 2f) to (at[1] - base[1] + v.height / 2f)
        }
        val (x0, y) = centre(key("a"))
        val (x1, _) = centre(key("l"))
        val down = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0))
        for (i in 1..10) {
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0))
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 220L, MotionEvent.ACTION_UP, x1, y, 0))
        repeat(300) {
            if (text().isNotEmpty()) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals("一", text())
    }
}
