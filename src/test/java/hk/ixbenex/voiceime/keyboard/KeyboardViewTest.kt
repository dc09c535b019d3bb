/*
 * Builds the keyboard the way the service wires it, on a real inflated ime_view under an EditText,
 * with SuchengFreqStore, LookupHistory and UserPhrasesStore on the activity's storage. start()
 * creates BackspaceKey, SpaceSwipe and ActionHost. Their lambdas reach ImeChrome through a
 * lateinit field, so they only work once ImeChrome.attach has run. start() then binds clicks,
 * applies the field kind and drains the main looper. The tests click letter keys by tag and read
 * TextViews in the panels; one checks that a single EnglishBoard attached twice drives the newer
 * root's enter key.
 */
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
 * ActionHost), on a real inflated ime_view, typing into an EditText's InputConnection: the More
 * panel of the suggestion strip (the jobs themselves run through the service in ImeTypingJobsTest
 * and ImeKeysJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    private lateinit var activity: Activity
    private lateinit var edit: EditText
    private lateinit var ic: InputConnection
    /**
     * The inflated ime_view, searched by id and tag for keys and panels.
     */
    private lateinit var root: View
    private lateinit var chrome: ImeChrome
    private lateinit var host: ActionHost
    private lateinit var freq: SuchengFreqStore
    private lateinit var lookup: LookupHistory
    private lateinit var table: SuchengTable
    /**
     * Read through the layout lambdas on every call, so reassigning it changes what SpaceSwipe and
     * dispatchAction see.
     */
    private var layout: ActionLayout = defaultActionLayout()
    /**
     * Names of host actions in the order they fired, appended by the ActionHost lambdas.
     */
    private val actions = mutableListOf<String>()

    /**
     * inputType decides the FieldKind passed to ImeChrome.apply: the number class gives Number and
     * every other class gives Text.
     */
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
        // Keyboard commits and composing text go straight into this EditText through this
        // connection.
        ic = edit.onCreateInputConnection(EditorInfo())!!
        val handler = Handler(Looper.getMainLooper())
        freq = SuchengFreqStore(activity)
        lookup = LookupHistory(activity)
        // Cangjie codes with weights. Under the first-plus-last-letter rule, 你 onf becomes of and
        // 好 vnd becomes vd, which matches the phrase code ofvd given to attach below.
        table = SuchengTable.fromCangjieLines(
            listOf("你\tonf", "佛\tolf", "好\tvnd", "嗎\truf", "我\thqi"),
            listOf("你\t900", "佛\t100", "好\t800", "嗎\t500", "我\t700"),
        )
        // As the service commits keyboard text: committed text goes into the lookup history.
        val commit: (String) -> Unit = { if (ic.commitText(it, 1)) lookup.record(it, true) }
        val phrases = UserPhrasesStore(activity)
        // Deletion goes through the same connection; no voice runs in these tests, so the voice
        // hooks do nothing.
        val backspace = BackspaceKey(
            handler = handler,
            voiceRecording = { false },
            cancelVoice = {},
            cancelVoiceForKeyboard = {},
            conn = { ic },
        )
        // Its lambdas read chrome and host, which are assigned further down, so they are only
        // usable after start() finishes.
        val space = SpaceSwipe(
            handler = handler,
            density = { activity.resources.displayMetrics.density },
            inputConnection = { ic },
            layout = { layout },
            hasDraft = { chrome.hasDraft() },
            onDraftSpaceTap = { chrome.onEnglishSpaceTap() },
            finishDraft = { chrome.finishEnglishDraft() },
            cancelRecording = {},
            collapseOverlays = {},
            dispatch = { id -> dispatchAction(host, layout, id) },
        )
        // Routes toolbar actions. Most of them record a name in actions, and commitText uses the
        // same commit lambda as the chrome, which records into the lookup history.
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
        // Attaches to root with a small English word list and Sucheng tables; learned picks and
        // saved phrases go to the stores created above.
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
        // Set after attach because it calls chrome; each backspace is first offered to the chrome
        // to consume.
        backspace.setInterceptDelete { chrome.consumeBackspace() }
        backspace.bindClicks(root)
        space.bindClicks(root)
        // Only the class bits count, so TYPE_TEXT_VARIATION_PASSWORD on a text class still maps to
        // Text.
        val kind = when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER -> FieldKind.Number
            else -> FieldKind.Text
        }
        // Applies the field with no IME action; idle() then runs the work posted during setup.
        chrome.apply(kind, false, inputType, EditorInfo.IME_ACTION_UNSPECIFIED)
        idle()
    }

    /**
     * Runs every task queued on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text() = edit.text.toString()

    /**
     * Letter keys are tagged with their letter inside letters_layer.
     */
    private fun key(tag: String): View = root.findViewById<ViewGroup>(R.id.letters_layer).findViewWithTag(tag)

    private fun type(letters: String) = letters.forEach { key(it.toString()).performClick() }

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * findViewsWithText matches substrings without regard to case, so the exact-text filter stops
     * "hel" from also matching "hello"; first() throws when no view matches.
     */
    private fun ViewGroup.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == text }

    /**
     * One board is attached to two roots. Only the second root's enter key is clicked, and onEnter
     * must fire exactly once.
     */
    @Test fun aBoardAttachedToANewRootBindsThatRootsEnterKey() {
        start()
        var entered = 0
        val deps = EnglishBoard.Deps(
            commitText = {}, setComposing = {}, finishComposing = {}, deleteBackward = {}, onEnter = { entered++ },
            onSpaceTouch = { _, _ -> false }, onBackspaceTouch = { _, _ -> false }, onSuggestions = {},
            dict = EnglishDict.fromLines(emptyList()), sucheng = table,
            assoc = SuchengAssoc.fromLines(emptyList()), phrases = SuchengPhrases.fromEncodedLines(emptyList()),
        )
        val board = EnglishBoard()
        // Two separate inflations, each giving its own english_body.
        val roots = List(2) { LayoutInflater.from(activity).inflate(R.layout.ime_view, null).findViewById<View>(R.id.english_body) }
        for (root in roots) board.attach(root, deps)
        roots[1].findViewById<View>(R.id.key_enter_en).performClick()
        assertEquals(1, entered)
    }

    @Test
    fun moreOpensEveryCandidateAndAPickThereReplacesTheDraft() {
        start()
        // Typing composes a draft, so the editor shows "hel" before any pick.
        type("hel")
        idle()
        assertEquals("hel", text())
        // More opens the panel holding every candidate; a pick there replaces the draft.
        val bar = root.findViewById<View>(R.id.suggest_bar).parent as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }
            .first { it is TextView && it.text == activity.getString(R.string.candidates_more) }.performClick()
        // The expanded panel holds candidates beyond what the strip shows; the draft "hel" itself
        // sits among the dictionary words.
        val panel = root.findViewById<ViewGroup>(R.id.candidate_expanded)
        assertEquals(View.VISIBLE, panel.visibility)
        val inPanel = texts(panel)
        assertTrue(inPanel.toString(), inPanel.containsAll(listOf("hel", "hello", "helicopter", "helix", "helm")))
        // The pick replaces the composing draft rather than adding to it, and it closes the panel.
        panel.findViewWithText("helix").performClick()
        assertEquals("helix", text())
        assertEquals(View.GONE, panel.visibility)
    }
}

