/*
 * Turns taps on a three-layer key view into edits and suggestion chips. attach walks the layers,
 * finds keys by their string tags and routes them to handlers. Each handler asks a decide*
 * function for the next draft and a list of EnglishAction values. apply and applyActions replay
 * those actions through Deps and then republish the chip strip. The composing draft, the
 * association draft, the remember draft, lianDaPrev and the comma timing are shared by all
 * handlers and reset at input boundaries so a new key does not inherit stale follow-ups. Until
 * connect supplies Deps, most entry points return early without touching the editor.
 */
package hk.ixbenex.voiceime.keyboard

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.AssocDraft
import hk.ixbenex.voiceime.ime.BackspaceOwner
import hk.ixbenex.voiceime.ime.CandidateKind
import hk.ixbenex.voiceime.ime.CommaDoubleOutcome
import hk.ixbenex.voiceime.ime.CommaTap
import hk.ixbenex.voiceime.ime.EnZhDict
import hk.ixbenex.voiceime.ime.EnglishAction
import hk.ixbenex.voiceime.ime.EnglishDict
import hk.ixbenex.voiceime.ime.EnglishDraft
import hk.ixbenex.voiceime.ime.EnglishLayer
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.KeyboardSelection
import hk.ixbenex.voiceime.ime.RememberDraft
import hk.ixbenex.voiceime.ime.ShiftState
import hk.ixbenex.voiceime.ime.StrokeDictionary
import hk.ixbenex.voiceime.ime.StrokeKeys
import hk.ixbenex.voiceime.ime.SuggestChip
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.ime.UserPhrase
import hk.ixbenex.voiceime.ime.assocActive
import hk.ixbenex.voiceime.ime.assocLearnKey
import hk.ixbenex.voiceime.ime.afterLianDaSuggestions
import hk.ixbenex.voiceime.ime.appendRememberChar
import hk.ixbenex.voiceime.ime.appendRememberPhrase
import hk.ixbenex.voiceime.ime.clearRemember
import hk.ixbenex.voiceime.ime.commaDoubleOutcome
import hk.ixbenex.voiceime.ime.decideAssocClear
import hk.ixbenex.voiceime.ime.decideAssocPick
import hk.ixbenex.voiceime.ime.decideAssocStart
import hk.ixbenex.voiceime.ime.decideBackspaceOwner
import hk.ixbenex.voiceime.ime.decideCommaTap
import hk.ixbenex.voiceime.ime.decideEnglishBackspace
import hk.ixbenex.voiceime.ime.decideEnglishFlush
import hk.ixbenex.voiceime.ime.decideEnglishLetter
import hk.ixbenex.voiceime.ime.decideEnglishPick
import hk.ixbenex.voiceime.ime.decideEnglishSpace
import hk.ixbenex.voiceime.ime.decideEnglishTrigger
import hk.ixbenex.voiceime.ime.defaultActionLayout
import hk.ixbenex.voiceime.ime.digitHoldSlot
import hk.ixbenex.voiceime.ime.enterHoldEnabled
import hk.ixbenex.voiceime.ime.isCjkToken
import hk.ixbenex.voiceime.ime.isCurrentStrokePick
import hk.ixbenex.voiceime.ime.isLianDaFollowToken
import hk.ixbenex.voiceime.ime.letterToCommit
import hk.ixbenex.voiceime.ime.lookupLianDaFollows
import hk.ixbenex.voiceime.ime.markLearnedSucheng
import hk.ixbenex.voiceime.ime.mixedSuggestions
import hk.ixbenex.voiceime.ime.mixedStrokeSuggestions
import hk.ixbenex.voiceime.ime.nextShiftAfterLetter
import hk.ixbenex.voiceime.ime.nextShiftOnTap
import hk.ixbenex.voiceime.ime.officialHasPhrase
import hk.ixbenex.voiceime.ime.rememberEnc
import hk.ixbenex.voiceime.ime.rememberWord
import hk.ixbenex.voiceime.ime.resolveKeySlot
import hk.ixbenex.voiceime.ime.shouldLearnLianDaFollow
import hk.ixbenex.voiceime.ime.shouldLearnSuchengChar
import hk.ixbenex.voiceime.ime.shouldLearnSuchengPhrase
import hk.ixbenex.voiceime.ime.shouldLearnSuchengPick
import hk.ixbenex.voiceime.ime.shouldOfferRemember
import hk.ixbenex.voiceime.ime.shouldSaveUserLianDa
import hk.ixbenex.voiceime.ime.strokePattern
import hk.ixbenex.voiceime.ime.strokeSymbol
import hk.ixbenex.voiceime.ime.letterKeySp
import hk.ixbenex.voiceime.ime.toggleEnglishLayer
import hk.ixbenex.voiceime.ime.toggleSymbolsMore
import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import hk.ixbenex.voiceime.sucheng.letterKeyLabel
import java.util.Locale

/**
 * English keyboard with letter and symbol layers, Sucheng and stroke
 * suggestions and association follow-ups. Owns its own key handling and
 * composing state; the service supplies [Deps] and forwards a few events.
 */
class EnglishBoard {

    /**
     * All editor access goes through these lambdas; the board holds no connection of its own. The
     * function-valued lookups (userFreq, userPhrases, layout, letterScale, readSelection) are
     * invoked again on every use, so they can return the host's current values.
     */
    class Deps(
        /** Runs before an English key changes the draft, editor text, candidates, or shift state. */
        val beforeInput: () -> Unit = {},
        /** Returns the current editor selection, or null when unknown. */
        val readSelection: () -> Pair<Int, Int>? = { null },
        val commitText: (String) -> Unit,
        val setComposing: (String) -> Unit,
        val finishComposing: () -> Unit,
        val deleteBackward: () -> Unit,
        /** The Enter key's tap. */
        val onEnter: () -> Unit,
        val onSpaceTouch: (View, MotionEvent) -> Boolean,
        val onBackspaceTouch: (View, MotionEvent) -> Boolean,
        /** Candidate chips for the suggestion strip (an empty list clears it). */
        val onSuggestions: (List<SuggestChip>) -> Unit,
        val dict: EnglishDict,
        val enZh: EnZhDict = EnZhDict.EMPTY,
        val sucheng: SuchengTable,
        /** Stroke code to character table for stroke candidates. */
        val strokes: StrokeDictionary = StrokeDictionary.EMPTY,
        val assoc: SuchengAssoc,
        val phrases: SuchengPhrases,
        /** The user's learned pick frequencies. */
        val userFreq: () -> Map<String, Int> = { emptyMap() },
        /** A code/word pairing was picked and may be learned. */
        val onSuchengLearn: (String, String) -> Unit = { _, _ -> },
        val userPhrases: () -> List<UserPhrase> = { emptyList() },
        val onRememberPhrase: (String, String) -> Unit = { _, _ -> },
        /** Resolved action layout used for key-slot actions. */
        val layout: () -> ActionLayout = { defaultActionLayout() },
        val dispatch: (String) -> Unit = {},
        /** Text size scale for the letter key labels. */
        val letterScale: () -> TypeScale = { TypeScale.Default },
    )

    /**
     * Null until attach; refresh, bindEnterHold, setVisible and setEnterCaption do nothing while
     * it is null.
     */
    private var root: View? = null
    /**
     * Null until connect; applyActions, publishSuggestions and the pick paths return early while
     * it is null, so events arriving before attach change nothing in the editor.
     */
    private var deps: Deps? = null

    /**
     * Selects which of the three layer views refresh shows; changed only by the layer and
     * symbols-more toggle keys.
     */
    private var layer = EnglishLayer.Letters
    private var shift = ShiftState.Off
    /**
     * When true, letters and marks are committed directly without composing, the strip is emptied,
     * stroke hints are hidden and hold actions and learning are blocked.
     */
    private var secure = false
    /**
     * Gates learn, rememberPhrase and the 記住 chip; turning it off also drops the pending remember
     * draft and follow chain.
     */
    private var learningAllowed = true
    /** Current stroke key assignment. */
    private var strokeKeys = StrokeKeys()
    /**
     * Records each action the board sends so onSelectionChanged can tell cursor moves it caused
     * from moves made elsewhere.
     */
    private val selection = KeyboardSelection()
    /**
     * A non-empty prefix means a word is being composed; backspace, suggestions and flushes all
     * branch on that.
     */
    private var draft = EnglishDraft()
    /**
     * Association state; while it is active and the prefix is empty, chips are follow-ups and
     * picks go through decideAssocPick.
     */
    private var assoc = AssocDraft()
    /**
     * Collects consecutive Sucheng picks for the 記住 chip; almost every non-pick input clears it.
     */
    private var remember = RememberDraft()
    /** The last picked phrase whose follow-ups are showing; empty when none. */
    private var lianDaPrev = ""
    /** Letter keys collected once in [attach]. */
    private val letterKeys = mutableListOf<TextView>()
    /**
     * Uptime in milliseconds of the last inserted comma; it is only meaningful while lastWasComma
     * is true.
     */
    private var lastCommaAt = 0L
    /**
     * True only right after a comma was inserted; every other input calls noteNotComma, so a
     * double tap must be two commas in a row.
     */
    private var lastWasComma = false

    fun attach(root: View, deps: Deps) {
        this.root = root
        // Deps is stored first because the listeners bound below and the final refresh read
        // this.deps.
        connect(deps)
        // Clearing lets attach run again on a new root without keeping views from the old one.
        letterKeys.clear()
        val lettersLayer = root.findViewById<ViewGroup>(R.id.letters_layer)
        collectLetterKeys(lettersLayer)
        // Letters are skipped here because the letter keys get their own onLetter handler below
        // instead of onMark.
        bindTaggedKeys(lettersLayer, skipLetters = true)
        // Re-fit the label when a key's width changes.
        for (key in letterKeys) key.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
            if (r - l != or - ol) refreshLetterKey(key)
        }
        // On the ink surface the key gets a plain click with a haptic tap;
        // otherwise the haptic-wrapped click is used.
        if (root is InkKeyboardSurface) {
            // Any touch listener left by earlier binding is removed so the plain click listener
            // below receives the tap.
            for (key in letterKeys) {
                key.setOnTouchListener(null)
                key.setOnClickListener { kv ->
                    KeyHaptic.tap(kv)
                    onLetter(kv as TextView)
                }
            }
        } else {
            // Outside the ink surface, KeyHaptic.bindClick wraps the same onLetter call.
            for (key in letterKeys) KeyHaptic.bindClick(key) { onLetter(it as TextView) }
        }
        // Symbol layers pass skipLetters = false, so a key tagged with a single letter there is
        // handled by onMark instead of composing. Digit tags are still skipped and bound
        // separately.
        bindTaggedKeys(root.findViewById(R.id.symbols_layer), skipLetters = false)
        bindTaggedKeys(root.findViewById(R.id.symbols_more_layer), skipLetters = false)
        // Digit tap-and-hold handling is bound only on the letters and symbols layers.
        bindDigitKeys(lettersLayer)
        bindDigitKeys(root.findViewById(R.id.symbols_layer))

        KeyHaptic.bindClick(root.findViewById(R.id.key_shift)) { onShiftTap() }
        // Each layer toggle first ends any comma double-tap sequence and then redraws so the right
        // layer becomes visible.
        KeyHaptic.bindClick(root.findViewById(R.id.key_layer)) {
            noteNotComma()
            layer = toggleEnglishLayer(layer)
            refresh()
        }
        KeyHaptic.bindClick(root.findViewById(R.id.key_symbols_more)) {
            noteNotComma()
            layer = toggleSymbolsMore(layer)
            refresh()
        }
        // The back key uses the same toggleSymbolsMore call as the symbols-more key, so both
        // switch between the same two layers.
        KeyHaptic.bindClick(root.findViewById(R.id.key_symbols_back)) {
            noteNotComma()
            layer = toggleSymbolsMore(layer)
            refresh()
        }
        KeyHaptic.bindClick(root.findViewById(R.id.key_comma_en)) { onComma() }

        // Every space touch is passed to the host; only ACTION_DOWN resets comma timing, so a
        // space between two commas stops the second one from becoming a period.
        root.findViewById<View>(R.id.key_space_en).setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) noteNotComma()
            deps.onSpaceTouch(v, e)
        }
        // Enter's tap and hold come from the shared action layout; the remembered id belongs to
        // the old root, so the new root's Enter key is always bound.
        enterHoldId = null
        bindEnterHold(resolveKeySlot(deps.layout(), KeySlot.EnterHold))
        // One handler is shared by the backspace key of each layer, so all three behave the same.
        val bs: (View, MotionEvent) -> Boolean = { v, e -> onBackspaceTouch(v, e, deps) }
        root.findViewById<View>(R.id.key_backspace_en).setOnTouchListener(bs)
        root.findViewById<View>(R.id.key_backspace_sym).setOnTouchListener(bs)
        root.findViewById<View>(R.id.key_backspace_more).setOnTouchListener(bs)
        // Draws the initial layer, shift glyph and key labels once every view is bound.
        refresh()
    }

    /**
     * Lets Deps be set without any views, so inputLetter and the pick paths can run before or
     * without attach.
     */
    internal fun connect(deps: Deps) {
        this.deps = deps
    }

    /**
     * Ends a comma sequence, advances the shift state through nextShiftOnTap and redraws the shift
     * glyph and letter labels.
     */
    internal fun onShiftTap() {
        noteNotComma()
        shift = nextShiftOnTap(shift)
        refresh()
    }

    fun resetShift() {
        // Cancelling both holds first keeps a timer armed before the reset from firing afterwards.
        enterHold.cancel(); digitHold.cancel()
        shift = ShiftState.Off; noteNotComma(); refresh()
    }

    /** Editor reported a new selection. */
    fun resetSelection(start: Int, end: Int) {
        // Re-bases the tracker on the editor's reported range without finishing the draft.
        selection.reset(start, end)
    }

    /** Editor reported a selection change; a change the keyboard did not expect finishes the draft. */
    fun onSelectionChanged(start: Int, end: Int, candidateStart: Int) {
        // A live selection from readSelection is preferred. Otherwise the reported range and
        // candidateStart are used. Either check returning true means the move was not expected,
        // and the draft is committed as it stands.
        val observed = deps?.readSelection?.invoke()
        if (if (observed != null) selection.observeCurrent(observed.first, observed.second)
            else selection.update(start, end, candidateStart)) finishDraft()
    }
    /**
     * Remember, association and follow chain are cleared before decideEnglishSpace, so space never
     * keeps a follow-up strip; apply then republishes chips for the new draft.
     */
    fun onSpaceTap() {
        deps?.beforeInput?.invoke()
        remember = clearRemember()
        assoc = decideAssocClear()
        lianDaPrev = ""
        apply(decideEnglishSpace(draft)); noteNotComma()
    }

    /** True while a composing prefix or an association is active. */
    fun hasDraft(): Boolean = draft.prefix.isNotEmpty() || assocActive(assoc)

    /** Binds the Enter key for [holdId]: a plain click when no hold action is assigned, otherwise tap and hold handling. */
    private var enterHoldId: String? = null
    /**
     * enterHoldId starts null and attach clears it, so the first call on a root always binds; later
     * calls with the same id return early and keep the current listeners.
     */
    fun bindEnterHold(holdId: String) {
        val view = root ?: return
        if (holdId == enterHoldId) return
        enterHoldId = holdId
        val key = view.findViewById<View>(R.id.key_enter_en)
        // Any running hold is cancelled and the long-click path is turned off before switching
        // between plain-click and hold handling.
        enterHold.cancel()
        key.setOnLongClickListener(null)
        key.isLongClickable = false
        // With no hold action assigned, the click runs the same steps as enterHold's onTap:
        // beforeInput, finishDraft, comma reset, then onEnter.
        if (!enterHoldEnabled(holdId)) {
            key.setOnTouchListener(null)
            KeyHaptic.bindClick(key) {
                deps?.beforeInput?.invoke(); finishDraft(); noteNotComma(); deps?.onEnter?.invoke()
            }
            return
        }
        enterHold.bindClick(key)
        // All touches go to enterHold, which tells a tap from a hold itself.
        key.setOnTouchListener { v, e -> enterHold.onTouch(v, e) }
    }

    /** Commit any in-progress composition as-is (e.g. on hide). */
    fun finishDraft() {
        // Remember, association and follow chain are dropped whether or not a word is pending.
        remember = clearRemember(); assoc = decideAssocClear(); lianDaPrev = ""
        // With no prefix, the strip is republished, which leaves at most the 記住 chip, because the
        // association was just cleared.
        if (draft.prefix.isEmpty()) { publishSuggestions(); return }
        // Passes null as the mark, whereas the comma and mark keys pass their symbol to
        // decideEnglishFlush.
        apply(decideEnglishFlush(draft, null)); noteNotComma()
    }

    /** A suggestion-strip chip was tapped. */
    fun onSuggestChip(chip: SuggestChip) {
        if (chip.kind == CandidateKind.Stroke) {
            // A stroke chip is ignored in secure fields or when it no longer matches the current
            // prefix under the current stroke keys, for example a chip from before the user typed
            // another letter.
            if (secure || !isCurrentStrokePick(chip, draft.prefix, strokeKeys)) return
            deps?.beforeInput?.invoke(); remember = clearRemember(); lianDaPrev = ""
            // The picked character replaces the draft through decideEnglishPick and then starts
            // its own follow-up chips.
            apply(decideEnglishPick(draft, chip.text)); startChineseFollow(chip.text); noteNotComma()
        } else if (chip.remember) saveRemember() else pickSuggestion(chip.text)
    }

    /** Commits handwritten text and shows its follow-up suggestions. */
    fun commitHandwriting(text: String) {
        val deps = this.deps ?: return
        deps.beforeInput()
        // Any pending word is committed first so the handwriting lands after it.
        finishDraft()
        // The tracker is re-based on the live selection so the Commit recorded next starts from
        // where the cursor is.
        deps.readSelection()?.let { selection.reset(it.first, it.second) }
        // Sent through applyActions so the tracker expects the commit and does not treat it as an
        // outside cursor move.
        applyActions(listOf(EnglishAction.Commit(text)))
        startChineseFollow(text); noteNotComma()
    }

    private fun startChineseFollow(text: String) {
        if (secure) return // no follow-ups in secure fields
        // Only a follow token starts a chain; anything else clears lianDaPrev so the next pick
        // does not link to it.
        lianDaPrev = if (isLianDaFollowToken(text)) text else ""
        showAfterLianDa(text)
    }

    fun pickSuggestion(suggestion: String) {
        val deps = this.deps ?: return
        deps.beforeInput()
        val prefix = draft.prefix
        // This branch handles a tap on an association chip, which is shown only while no word is
        // being composed.
        if (prefix.isEmpty() && assocActive(assoc)) {
            remember = clearRemember()
            // The pair is reinforced only when it is already among the user's learned follows of
            // lianDaPrev. The chain then continues: the suggestion is committed, becomes the new
            // lianDaPrev, and its own follow-ups are shown.
            if (shouldLearnLianDaFollow(lianDaPrev, suggestion) &&
                lookupLianDaFollows(deps.userFreq(), lianDaPrev).contains(suggestion)) {
                learn(lianDaPrev, suggestion)
                applyActions(listOf(EnglishAction.Commit(suggestion)))
                lianDaPrev = suggestion; draft = EnglishDraft(); showAfterLianDa(suggestion)
                noteNotComma(); return
            }
            // Any other association pick breaks the follow chain.
            lianDaPrev = ""
            val freq = deps.userFreq()
            // An empty key means the stem yields nothing to learn, so learn is skipped.
            val taughtSource = assocLearnKey(assoc.stem)
            if (taughtSource.isNotEmpty()) learn(taughtSource, suggestion)
            // decideAssocPick returns the next association state, the editor actions and plain
            // chip texts; the actions are sent before the state is replaced.
            val (nextAssoc, actions, suggestions) = decideAssocPick(assoc, suggestion, deps.assoc, freq)
            applyActions(actions)
            assoc = nextAssoc
            // The draft is reset because the association pick committed text without composing.
            draft = EnglishDraft()
            deps.onSuggestions(suggestions.map { SuggestChip(it) }.withRemember())
            noteNotComma(); return
        }
        // Track the pick for the remember chip: Sucheng characters and new
        // phrases extend it, anything else clears it.
        if (suggestion == prefix) remember = clearRemember()
        else if (shouldLearnSuchengChar(prefix, suggestion)) remember = appendRememberChar(remember, prefix, suggestion)
        else if (shouldLearnSuchengPhrase(prefix, suggestion) &&
            isCjkToken(suggestion) && !deps.enZh.hasGloss(prefix, suggestion)) remember = appendRememberPhrase(remember, prefix, suggestion)
        else remember = clearRemember()
        // Saves the remember draft as soon as it meets the offer rule, without waiting for a tap
        // on the 記住 chip.
        maybeSaveRemember()
        // The code is learned lowercased, so a prefix typed as "Ngo" is stored as "ngo".
        if (shouldLearnSuchengPick(prefix, suggestion, deps.enZh)) learn(prefix.lowercase(Locale.ROOT), suggestion)
        // Save a user-coined phrase for the prefix.
        if (shouldSaveUserLianDa(prefix, suggestion, deps.phrases, deps.enZh)) {
            // A user-coined phrase is stored under the lowercased prefix as well, subject to
            // shouldSaveUserLianDa.
            rememberPhrase(prefix.lowercase(Locale.ROOT), suggestion)
        }
        // A picked follow token links to the previous one and becomes the new previous.
        val isLianDa = shouldLearnSuchengPick(prefix, suggestion, deps.enZh) &&
            shouldLearnSuchengPhrase(prefix, suggestion) && isLianDaFollowToken(suggestion)
        // A follow-token pick links to the previous token when shouldLearnLianDaFollow allows it,
        // then becomes the new previous token; any other pick ends the chain.
        if (isLianDa) {
            if (shouldLearnLianDaFollow(lianDaPrev, suggestion)) learn(lianDaPrev, suggestion)
            lianDaPrev = suggestion
        } else lianDaPrev = ""
        // Read before apply replaces the draft. A suggestion equal to the typed prefix is not
        // treated as Chinese.
        val isChinese = isCjkToken(suggestion) && suggestion != draft.prefix
        // A pick that has an English gloss for this prefix starts no association chips.
        val hasEnglishGloss = deps.enZh.hasGloss(prefix, suggestion)
        // apply clears the association and republishes the chips; the branches below then
        // overwrite the strip with follow-ups.
        apply(decideEnglishPick(draft, suggestion))
        if (isLianDa) showAfterLianDa(suggestion)
        else if (isChinese && !hasEnglishGloss) {
            // A Chinese pick without a gloss opens association chips for the committed word.
            val (nextAssoc, suggestions) = decideAssocStart(suggestion, deps.assoc, deps.userFreq())
            assoc = nextAssoc
            deps.onSuggestions(suggestions.map { SuggestChip(it) }.withRemember())
        }
        noteNotComma()
    }

    /** Backspace touch, forwarded to the service's handler. */
    private fun onBackspaceTouch(v: View, e: MotionEvent, deps: Deps): Boolean {
        // A new press ends any comma double-tap sequence.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) noteNotComma()
        // The host handler decides deleting and repeat; the board only watches for ACTION_DOWN.
        return deps.onBackspaceTouch(v, e)
    }

    /**
     * Returns true when the board consumed the key and false when the host should delete from the
     * field itself.
     */
    fun consumeBackspace(): Boolean {
        remember = clearRemember(); lianDaPrev = ""
        return when (decideBackspaceOwner(draft.prefix, assocActive(assoc))) {
            // While composing, the prefix is shortened through decideEnglishBackspace, and apply
            // republishes the chips.
            BackspaceOwner.Composing -> { apply(decideEnglishBackspace(draft)); true }
            BackspaceOwner.Assoc -> {
                // With association chips showing, backspace closes them and deletes one character
                // from the committed text, then redraws the strip without them.
                assoc = decideAssocClear()
                applyActions(listOf(EnglishAction.DeleteBackward))
                publishSuggestions()
                true
            }
            // The host performs this deletion, so the tracker is told to expect it before
            // returning false.
            BackspaceOwner.Field -> { selection.expect(EnglishAction.DeleteBackward); false }
        }
    }

    fun setSecure(value: Boolean) {
        if (secure == value) return
        // Entering a secure field commits the draft while secure is still false, so the flush and
        // its chips run on the normal path; the refresh afterwards hides stroke hints.
        if (value) finishDraft()
        secure = value; refresh()
    }

    fun setLearningAllowed(value: Boolean) {
        if (learningAllowed == value) return
        learningAllowed = value
        // Pending remember and follow state are dropped so nothing gathered under the old setting
        // is saved later.
        remember = clearRemember()
        lianDaPrev = ""
    }

    /** Personal pick learning, blocked when learning is off or the field is secure. */
    private fun learn(code: String, word: String) {
        // Both learning hooks stay silent in secure fields or when learning is off.
        if (learningAllowed && !secure) deps?.onSuchengLearn?.invoke(code, word)
    }
    private fun rememberPhrase(code: String, word: String) {
        if (learningAllowed && !secure) deps?.onRememberPhrase?.invoke(code, word)
    }

    /** Stroke key assignment changed: refresh the key glyphs and the suggestions. */
    fun setStrokeKeys(keys: StrokeKeys) {
        // Only a real change redraws the key glyphs and recomputes stroke candidates for the
        // current prefix.
        if (keys == strokeKeys) return
        strokeKeys = keys
        refresh()
        publishSuggestions()
    }

    fun setVisible(visible: Boolean) {
        // Hiding commits the pending word first so composing text is not left behind.
        if (!visible) finishDraft()
        root?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) refresh()
    }

    fun setEnterCaption(labelRes: Int) {
        // Sets the Enter caption only on the letters-layer Enter key.
        root?.findViewById<TextView>(R.id.key_enter_en)?.setText(labelRes)
    }

    fun refresh() {
        val view = root ?: return
        // Exactly one of the three layer views is visible after refresh.
        val letters = layer == EnglishLayer.Letters
        view.findViewById<View>(R.id.letters_layer).visibility = if (letters) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.symbols_layer).visibility =
            if (layer == EnglishLayer.Symbols) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.symbols_more_layer).visibility =
            if (layer == EnglishLayer.SymbolsMore) View.VISIBLE else View.GONE
        val shiftKey = view.findViewById<ImageView>(R.id.key_shift)
        // Any state other than Off shows the lock glyph and marks the key selected.
        shiftKey.setImageResource(if (shift == ShiftState.Off) R.drawable.ic_shift else R.drawable.ic_shift_lock)
        shiftKey.isSelected = shift != ShiftState.Off
        view.findViewById<TextView>(R.id.key_layer).setText(
            if (letters) R.string.key_layer_sym else R.string.key_layer_abc)
        // The configured size is read once per refresh.
        val scale = deps?.letterScale?.invoke() ?: TypeScale.Default
        // The text size is computed once and passed to every letter key instead of each key
        // reading the scale again.
        val textSp = letterKeySp(scale)
        for (key in letterKeys) refreshLetterKey(key, textSp)
    }

    /** Sets a letter key's text size and label. */
    private fun refreshLetterKey(
        key: TextView,
        textSp: Float = letterKeySp(deps?.letterScale?.invoke() ?: TypeScale.Default),
    ) {
        // Keys whose tag is not a string, or is empty, are left unchanged.
        val letter = (key.tag as? String)?.firstOrNull() ?: return
        key.textSize = textSp
        // No stroke hints in secure fields.
        setStrokeKeyLabel(key, letterKeyLabel(letter, shift != ShiftState.Off, !secure),
            if (secure) null else strokeSymbol(letter, strokeKeys))
    }

    /** A letter key was tapped: types the letter from the key's tag. */
    private fun onLetter(key: TextView) {
        // Only the first character of the tag is used as the lowercase letter.
        val letter = (key.tag as? String)?.firstOrNull() ?: return
        inputLetter(letter)
    }

    internal fun inputLetter(lower: Char) {
        deps?.beforeInput?.invoke()
        // At the start of a word the tracker is re-based on the live selection so the first
        // composing update is measured from the real cursor.
        if (draft.prefix.isEmpty()) deps?.readSelection?.invoke()?.let { selection.reset(it.first, it.second) }
        noteNotComma()
        // letterToCommit applies the shift state, for example turning 'a' into an uppercase letter
        // while shift is on.
        val text = letterToCommit(lower, shift)
        // Secure fields commit each letter directly; elsewhere it extends the draft through
        // decideEnglishLetter.
        if (secure) deps?.commitText?.invoke(text) else apply(decideEnglishLetter(draft, text))
        // Shift advances after every letter, and refresh then redraws the labels to match.
        shift = nextShiftAfterLetter(shift)
        refresh()
    }

    private fun onComma() {
        // beforeInput runs and the follow state is cleared even when deps turns out to be null.
        deps?.beforeInput?.invoke()
        remember = clearRemember(); lianDaPrev = ""
        val deps = this.deps ?: return
        // In secure fields a plain comma is committed, without double-tap handling.
        if (secure) { deps.commitText(","); noteNotComma(); return }
        val now = SystemClock.uptimeMillis()
        // elapsed is null unless the last input was a comma; for commas at 1000 ms and 1200 ms it
        // is 200, and decideCommaTap judges that gap.
        val elapsed = if (lastWasComma) now - lastCommaAt else null
        when (decideCommaTap(elapsed)) {
            // What a double tap does is read from the layout's comma double-tap slot.
            CommaTap.ReplaceWithPeriod -> when (commaDoubleOutcome(resolveKeySlot(
                deps.layout(), KeySlot.CommaDoubleTap))) {
                CommaDoubleOutcome.ReplaceWithPeriod -> {
                    // The first comma is deleted, then "." goes through the trigger path on an
                    // empty draft, because the first comma already flushed the word.
                    applyActions(listOf(EnglishAction.DeleteBackward))
                    apply(decideEnglishTrigger(EnglishDraft(), "."))
                    noteNotComma(); return
                }
                CommaDoubleOutcome.InsertComma -> {
                    // The timestamp moves to this tap, so a third comma is timed against the
                    // second.
                    apply(decideEnglishFlush(draft, ",")); lastWasComma = true
                    lastCommaAt = now; return
                }
                CommaDoubleOutcome.Dispatch -> {
                    // The slot's action id is dispatched to the host instead of changing text.
                    deps.dispatch(resolveKeySlot(deps.layout(), KeySlot.CommaDoubleTap))
                    noteNotComma(); return
                }
            }
            // A single comma flushes the draft with "," and starts the timing window.
            CommaTap.InsertComma -> { apply(decideEnglishFlush(draft, ",")); lastWasComma = true; lastCommaAt = now }
        }
    }

    private fun onMark(sym: String) {
        deps?.beforeInput?.invoke()
        remember = clearRemember(); lianDaPrev = ""
        noteNotComma()
        // Secure fields commit the mark directly without touching the draft.
        if (secure) { deps?.commitText?.invoke(sym); return }
        // `@` and `.` go through the trigger path; other marks flush the draft.
        if (sym == "@" || sym == ".") apply(decideEnglishTrigger(draft, sym))
        else apply(decideEnglishFlush(draft, sym))
    }

    /**
     * Actions are sent before the draft is replaced, the association is always closed, and the
     * strip is rebuilt from the new draft.
     */
    private fun apply(result: Pair<EnglishDraft, List<EnglishAction>>) {
        val (next, actions) = result
        applyActions(actions); draft = next
        assoc = decideAssocClear(); publishSuggestions()
    }

    /**
     * Returns with nothing sent if deps is not set.
     */
    private fun applyActions(actions: List<EnglishAction>) {
        val deps = this.deps ?: return
        for (a in actions) {
            // Each action is recorded before the host runs it, so the selection callback it causes
            // is recognised as expected.
            selection.expect(a)
            when (a) {
                is EnglishAction.SetComposing -> deps.setComposing(a.text)
                EnglishAction.FinishComposing -> deps.finishComposing()
                is EnglishAction.Commit -> deps.commitText(a.text)
                EnglishAction.DeleteBackward -> deps.deleteBackward()
            }
        }
    }

    /**
     * While composing, the strip shows word and stroke candidates; with an open association it
     * shows follow chips; otherwise it is empty apart from a possible 記住 chip.
     */
    private fun publishSuggestions() {
        val deps = this.deps ?: return
        // Secure fields always get an empty strip, without even the 記住 chip.
        if (secure) { deps.onSuggestions(emptyList()); return }
        if (draft.prefix.isNotEmpty()) {
            val freq = deps.userFreq()
            // Candidates mixed from every dictionary are marked against the user's pick
            // frequencies before stroke candidates are merged in.
            val base = markLearnedSucheng(
                draft.prefix,
                mixedSuggestions(draft.prefix, deps.dict, deps.sucheng, deps.phrases, freq, deps.userPhrases(), deps.assoc, deps.enZh),
                freq, deps.enZh,
            )
            // When strokePattern gives null, the prefix is not a stroke code and no exact stroke
            // words are looked up.
            val code = strokePattern(draft.prefix, strokeKeys)
            val exact = code?.let { deps.strokes.lookup(it).words }.orEmpty()
            deps.onSuggestions(mixedStrokeSuggestions(draft.prefix, base, exact, code, deps.enZh).withRemember())
        }
        else if (assocActive(assoc)) deps.onSuggestions(followChips(assoc.stem).withRemember())
        else deps.onSuggestions(emptyList<SuggestChip>().withRemember())
    }

    /** Appends the 記住 chip when the current pick can be remembered. */
    private fun List<SuggestChip>.withRemember(): List<SuggestChip> {
        // Without deps, or in secure or non-learning mode, the list is returned unchanged.
        val deps = this@EnglishBoard.deps ?: return this
        if (secure || !learningAllowed) return this
        val enc = rememberEnc(remember)
        val word = rememberWord(remember)
        // memorised is true when the user already has this exact code and word pair, which
        // shouldOfferRemember takes into account.
        val memorised = deps.userPhrases().any { it.enc == enc && it.word == word }
        if (!shouldOfferRemember(remember, officialHasPhrase(deps.phrases, enc, word), memorised)) return this
        return this + SuggestChip("記住", remember = true)
    }

    /**
     * Applies the same offer rule as withRemember, but saves the phrase immediately instead of
     * adding a chip.
     */
    private fun maybeSaveRemember() {
        val deps = this.deps ?: return
        if (secure || !learningAllowed) return
        val enc = rememberEnc(remember); val word = rememberWord(remember)
        val memorised = deps.userPhrases().any { it.enc == enc && it.word == word }
        if (shouldOfferRemember(remember, officialHasPhrase(deps.phrases, enc, word), memorised)) rememberPhrase(enc, word)
    }

    private fun saveRemember() {
        if (secure || !learningAllowed) return
        val deps = this.deps ?: return
        val enc = rememberEnc(remember); val word = rememberWord(remember)
        // memorised is passed as false, so a tap on the chip saves even if the pair was saved
        // before.
        if (!shouldOfferRemember(remember, officialHasPhrase(deps.phrases, enc, word), false)) return
        // After saving and learning, the draft is cleared and the strip redrawn so the chip
        // disappears.
        rememberPhrase(enc, word); learn(enc, word); remember = clearRemember(); publishSuggestions()
    }

    /** Shows the follow-ups for a just-picked [phrase], marking the user-learned ones. */
    private fun showAfterLianDa(phrase: String) {
        val deps = this.deps ?: return
        val freq = deps.userFreq()
        // The association state returned with the follow-ups replaces the current one, so the next
        // pick takes the association path.
        val (nextAssoc, follows) = afterLianDaSuggestions(phrase, deps.assoc, freq)
        assoc = nextAssoc
        // Follows the user has already learned for this phrase get the learned flag.
        val marked = lookupLianDaFollows(freq, phrase).toHashSet()
        deps.onSuggestions(follows.map { SuggestChip(it, learned = it in marked) }.withRemember())
    }

    /**
     * Used while an association is open and nothing is being composed.
     */
    private fun followChips(assocStem: String): List<SuggestChip> {
        val deps = this.deps ?: return emptyList()
        val freq = deps.userFreq()
        // Follow-ups of the last picked phrase if any, else of the association stem;
        // user-learned follows of the last phrase are marked.
        val follows = afterLianDaSuggestions(
            if (isLianDaFollowToken(lianDaPrev)) lianDaPrev else assocStem,
            deps.assoc, freq,
        ).second
        // The learned marks always come from lianDaPrev's learned follows, even when the
        // follow-ups came from the stem.
        val marked = lookupLianDaFollows(freq, lianDaPrev).toHashSet()
        return follows.map { SuggestChip(it, learned = it in marked) }
    }

    private fun noteNotComma() {
        // Any input other than a comma calls this, so the next comma counts as a first tap.
        lastWasComma = false
        lastCommaAt = 0
    }

    private fun collectLetterKeys(parent: ViewGroup) {
        for (index in 0 until parent.childCount) {
            when (val child = parent.getChildAt(index)) {
                is ViewGroup -> collectLetterKeys(child)
                is TextView -> {
                    val tag = child.tag as? String
                    // Only TextViews tagged with exactly one letter a to z count as letter keys;
                    // nested groups are searched recursively.
                    if (tag != null && tag.length == 1 && tag[0] in 'a'..'z') letterKeys += child
                }
            }
        }
    }
    /** Digit keys: a tap types the digit; a hold dispatches the action assigned to the digit's slot. */
    private var digitHoldMark: String? = null
    /**
     * One hold handler serves every digit key; digitHoldMark names the digit currently held.
     */
    private val digitHold = EnterHoldKey(
        onFire = {
            val mark = digitHoldMark ?: return@EnterHoldKey
            val slot = digitHoldSlot(mark[0]) ?: return@EnterHoldKey
            // No hold actions in secure fields.
            if (secure) return@EnterHoldKey
            (root as? InkKeyboardSurface)?.keyHoldFired()
            deps?.beforeInput?.invoke()
            finishDraft(); noteNotComma()
            val deps = this.deps ?: return@EnterHoldKey
            deps.dispatch(resolveKeySlot(deps.layout(), slot))
        },
        onTap = { digitHoldMark?.let { onMark(it) } },
        // The hold is enabled only when the digit's slot has an action assigned.
        gateLongPress = {
            if (secure) false
            else {
                // With no held digit, no slot for it or no layout yet, the long press is not
                // enabled.
                val mark = digitHoldMark ?: return@EnterHoldKey false
                val slot = digitHoldSlot(mark[0]) ?: return@EnterHoldKey false
                val actionLayout = deps?.layout?.invoke() ?: return@EnterHoldKey false
                // A hold is enabled only when the slot's resolved action id passes
                // enterHoldEnabled.
                enterHoldEnabled(resolveKeySlot(actionLayout, slot))
            }
        },
    )

    /** Enter: a tap runs [Deps.onEnter]; a hold dispatches the Enter-hold action. */
    private val enterHold = EnterHoldKey(
        onFire = {
            deps?.beforeInput?.invoke()
            finishDraft(); noteNotComma()
            val deps = this.deps ?: return@EnterHoldKey
            deps.dispatch(resolveKeySlot(deps.layout(), KeySlot.EnterHold))
        },
        onTap = { deps?.beforeInput?.invoke(); finishDraft(); noteNotComma(); deps?.onEnter?.invoke() },
    )

    /** Binds tap and hold handling to every key tagged with a single digit. */
    private fun bindDigitKeys(parent: ViewGroup) {
        for (index in 0 until parent.childCount) {
            when (val child = parent.getChildAt(index)) {
                is ViewGroup -> bindDigitKeys(child)
                is TextView -> {
                    val tag = child.tag as? String ?: continue
                    if (tag.length != 1 || tag[0] !in '0'..'9') continue
                    // Long-click is turned off so only the shared hold handler decides when a hold
                    // fires.
                    child.isLongClickable = false
                    // Both the click binding and ACTION_DOWN set digitHoldMark to this key's
                    // digit, so the shared handler acts on the right key; a tap types it through
                    // onMark.
                    digitHold.bindClick(child) { digitHoldMark = tag }
                    child.setOnTouchListener { view, event ->
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) digitHoldMark = tag
                        digitHold.onTouch(view, event)
                    }
                }
            }
        }
    }

    private fun bindTaggedKeys(parent: ViewGroup, skipLetters: Boolean) {
        for (index in 0 until parent.childCount) {
            when (val child = parent.getChildAt(index)) {
                is ViewGroup -> bindTaggedKeys(child, skipLetters)
                is TextView -> {
                    val tag = child.tag as? String ?: continue
                    // Single letters are skipped only where letter keys have their own handler;
                    // digits are always skipped because bindDigitKeys binds them.
                    if (skipLetters && tag.length == 1 && tag[0] in 'a'..'z') continue
                    if (tag.length == 1 && tag[0] in '0'..'9') continue
                    // A comma key on any layer gets the double-tap handling; every other tag is
                    // typed through onMark.
                    if (tag == ",") KeyHaptic.bindClick(child) { onComma() }
                    else KeyHaptic.bindClick(child) { onMark(tag) }
                }
            }
        }
    }
}
