/*
 * Drives the keyboard's visible chrome for one input view. It shows or hides the English board,
 * number board, suggestion bar, idle bar, screenshot chip and status label by field kind, and
 * routes Space, Enter, Backspace, selections and drafts between the board and an optional
 * handwriting controller. attach builds every part, sends the board's suggestions back through
 * onBoardSuggestions, and installs the HandwritingController last; its ink-state callback writes
 * inkOwnsBar. fieldKind, voiceBlocked, lockSuggestions and inkOwnsBar are shared state, and every
 * screenshot-chip refresh hides the chip while the bar is locked or owned by ink. enterCaptionRes
 * maps each Enter caption to the string resource for the Enter key's label; the when is
 * exhaustive, so every caption must have a branch here.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.EnZhDict
import hk.ixbenex.voiceime.ime.EnglishDict
import hk.ixbenex.voiceime.ime.EnterCaption
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.HandwritingAutoCommitSettings
import hk.ixbenex.voiceime.ime.ImeMode
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.StrokeDictionary
import hk.ixbenex.voiceime.ime.StrokeKeys
import hk.ixbenex.voiceime.ime.SuggestChip
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.ime.UserPhrase
import hk.ixbenex.voiceime.ime.decideEnter
import hk.ixbenex.voiceime.ime.enterCaption
import hk.ixbenex.voiceime.ime.personalizedLearningAllowed
import hk.ixbenex.voiceime.ime.resolveKeySlot
import hk.ixbenex.voiceime.ime.suggestChipSp
import hk.ixbenex.voiceime.screenshot.ScreenshotPreview
import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable

/** The Enter key's label as a string resource id. */
fun enterCaptionRes(caption: EnterCaption): Int = when (caption) {
    EnterCaption.Newline -> R.string.key_enter
    EnterCaption.Search -> R.string.key_enter_search
    EnterCaption.Go -> R.string.key_enter_go
    EnterCaption.Send -> R.string.key_enter_send
    EnterCaption.Next -> R.string.key_enter_next
    EnterCaption.Done -> R.string.key_enter_done
}

/**
 * Input chrome: English board, suggestion bar, idle bar, screenshot chip and handwriting.
 *
 * · [EnglishBoard] — QWERTY board
 * · [EnglishSuggestBar] — `suggest_bar`: chips + More/Less
 * · [ImeChrome] — layout, mode switch, status label
 *
 * Built by [attach].
 */
class ImeChrome(
    root: View,
    private val englishBoard: EnglishBoard,
    private val suggestBar: EnglishSuggestBar,
    private val idleBar: IdleBar,
    private val screenshotChip: ScreenshotChip,
    /** idle 列與按鍵綁定所用的 action layout。 */
    private val layout: () -> ActionLayout,
    /** 候選條字體大小。 */
    private val suggestScale: () -> TypeScale,
    private val handwritingSettings: () -> HandwritingAutoCommitSettings,
    /** 筆畫鍵；每次 [apply] 時重讀。 */
    private val strokeKeys: () -> StrokeKeys,
    onEnglishMode: () -> Unit,
) {
    /**
     * These views are looked up once at construction, so root must already contain every one of
     * these ids.
     */
    private val voiceBody = root.findViewById<View>(R.id.voice_body)
    private val statusView = root.findViewById<View>(R.id.status)
    private val englishChrome = root.findViewById<View>(R.id.english_chrome)
    private val settingsRow = root.findViewById<View>(R.id.settings_row)
    private val chromeStatus = root.findViewById<TextView>(R.id.chrome_status)
    private val numberBody = root.findViewById<View>(R.id.number_body)
    /**
     * Stays null until attach assigns it at the very end, so each use goes through a safe call and
     * quietly skips handwriting when none is installed.
     */
    private var handwriting: HandwritingController? = null

    /**
     * apply is the only writer, and it always sets English.
     */
    var mode: ImeMode = ImeMode.English
        private set

    /**
     * Cached by apply so that setScreenshotPreview, setVoiceStatus and the ink callback can
     * recompute visibility without the caller passing the field again.
     */
    private var fieldKind: FieldKind = FieldKind.Text
    /** 候選條鎖定中：忽略晚到的 suggestions。 */
    private var lockSuggestions = false
    /**
     * Cached for the same reason as fieldKind; setVoiceStatus and the ink callback reuse it when
     * they refresh the idle bar and chip.
     */
    private var voiceBlocked = false
    /** 手寫板佔用候選條時隱藏截圖 chip。 */
    private var inkOwnsBar = false

    /**
     * Bound once here rather than in apply, so repeated apply calls never stack listeners on the
     * mode key.
     */
    init {
        // Bind the ⌨英 key once.
        KeyHaptic.bindClick(root.findViewById(R.id.key_mode_english)) { onEnglishMode() }
    }

    /**
     * Apply field-dependent show/hide + Enter/Go. English suggestions come from
     * [EnglishBoard] callbacks via [onBoardSuggestions].
     */
    fun apply(kind: FieldKind, voiceBlocked: Boolean, inputType: Int = 0, imeOptions: Int = 0) {
        // Every call re-reads the lambda-supplied settings (scale, handwriting settings, stroke
        // keys, layout), so changes take effect on the next field.
        mode = ImeMode.English
        fieldKind = kind
        this.voiceBlocked = voiceBlocked
        // Handwriting is allowed only in plain text fields while the bar is unlocked; for example,
        // Password or Number gives false. setVoiceStatus applies the same rule when the lock
        // changes.
        handwriting?.let {
            it.setAllowed(kind == FieldKind.Text && !lockSuggestions)
            it.setTextSp(suggestChipSp(suggestScale()))
            it.setAutoCommit(handwritingSettings())
        }
        voiceBody.visibility = View.GONE
        // Number fields hide the QWERTY board and show numberBody instead; every other kind shows
        // the board and hides numberBody.
        val number = kind == FieldKind.Number
        // Password fields run the board in secure mode.
        englishBoard.setSecure(kind == FieldKind.Password)
        // Whether the board may learn from this field depends on both the field kind and the
        // editor's imeOptions.
        englishBoard.setLearningAllowed(personalizedLearningAllowed(kind, imeOptions))
        englishBoard.setStrokeKeys(strokeKeys())
        englishBoard.setVisible(!number)
        numberBody.visibility = if (number) View.VISIBLE else View.GONE
        statusView.visibility = View.GONE
        englishChrome.visibility = View.VISIBLE
        settingsRow.visibility = View.GONE
        // 候選條字體跟候選字大小聯動，並重算 chrome 高度。
        suggestBar.textSp = suggestChipSp(suggestScale())
        // textSp is assigned first because the chrome height is computed from it.
        ImeWindowLayout.sizeChrome(englishChrome, suggestBar.textSp)
        suggestBar.setVisible(true)
        idleBar.bind(layout())
        idleBar.applyVis(kind, voiceBlocked, false)
        // The chip's hide flag is true while the suggestion bar is locked or handwriting ink
        // currently owns the bar.
        screenshotChip.apply(kind, voiceBlocked, lockSuggestions || inkOwnsBar)
        // The EnterHold binding is resolved against the current layout on each apply, so a layout
        // change is picked up for the next field.
        englishBoard.bindEnterHold(resolveKeySlot(layout(), KeySlot.EnterHold))
        // decideEnter picks the Enter behaviour from inputType and imeOptions, and enterCaption
        // plus enterCaptionRes turn it into a string resource. The same caption goes to both the
        // board's Enter and the number board's Enter, and the nullable lookup skips layouts
        // without key_enter_num.
        val caption = enterCaption(decideEnter(inputType, imeOptions))
        val captionRes = enterCaptionRes(caption)
        englishBoard.setEnterCaption(captionRes)
        numberBody.findViewById<TextView?>(R.id.key_enter_num)?.setText(captionRes)
    }

    /** Collapses More, cancels ink and forwards the new selection to handwriting and the board. */
    fun resetSelection(start: Int, end: Int) {
        // Ink is cancelled before the new selection reaches handwriting and the board, so no
        // half-drawn character carries over to the new cursor position.
        suggestBar.collapseMore()
        handwriting?.cancel()
        handwriting?.selectionChanged(start, end)
        englishBoard.resetSelection(start, end)
    }

    /** Resets the board's shift state. */
    fun resetShift() = englishBoard.resetShift()

    /** Input ended: cancel ink, collapse More and reset shift. */
    fun endInput() {
        // Same teardown as finishEnglishDraft, except the board keeps its draft and only its shift
        // state is reset.
        handwriting?.cancel()
        suggestBar.collapseMore()
        resetShift()
    }

    /** Releases the handwriting controller. */
    fun close() {
        // Does nothing if attach never installed a controller.
        handwriting?.close()
    }

    /** 截圖 chip：更新預覽，並按錄音／手寫狀態重套顯隱。 */
    fun setScreenshotPreview(preview: ScreenshotPreview?) {
        // Visibility is recomputed with the cached field, voice and lock state so the new preview
        // still respects a locked bar or active ink.
        screenshotChip.setPreview(preview)
        screenshotChip.apply(fieldKind, voiceBlocked, lockSuggestions || inkOwnsBar)
    }

    /**
     * Unlike resetSelection, this neither cancels ink nor collapses More; candidateStart goes only
     * to the board.
     */
    fun onSelectionChanged(start: Int, end: Int, candidateStart: Int) {
        handwriting?.selectionChanged(start, end)
        englishBoard.onSelectionChanged(start, end, candidateStart)
    }

    /** True while the board or handwriting holds an uncommitted draft. */
    fun hasDraft(): Boolean = englishBoard.hasDraft() || handwriting?.active == true

    /** Shows the status label; [lockBar] clears and locks the suggestion bar. */
    fun setVoiceStatus(label: String?, lockBar: Boolean, recording: Boolean, onHintTap: (() -> Unit)? = null) {
        // Stored so that onBoardSuggestions drops suggestions that arrive later; locking clears
        // the bar with an empty list and a no-op pick handler.
        lockSuggestions = lockBar
        handwriting?.setAllowed(fieldKind == FieldKind.Text && !lockBar)
        if (lockBar) suggestBar.show(emptyList()) { }
        // A null label shows as empty text.
        chromeStatus.text = label ?: ""
        // 提示文字：有 onHintTap 且有文字時可點，點它觸發 onHintTap。
        val tappable = onHintTap != null && !label.isNullOrEmpty()
        chromeStatus.isClickable = tappable
        chromeStatus.isFocusable = tappable
        if (tappable) {
            chromeStatus.setTextColor(chromeStatus.context.getColor(R.color.ime_mic_idle))  // 橙 = 注意
            chromeStatus.contentDescription = chromeStatus.context.getString(R.string.settings_update_hint_cd)
            chromeStatus.setOnClickListener { onHintTap?.invoke() }
        } else {
            chromeStatus.setTextColor(chromeStatus.context.getColor(R.color.ime_text))
            chromeStatus.contentDescription = null
            chromeStatus.setOnClickListener(null)
        }
        // Idle bar and chip are recomputed with the new lock value, and the recording flag is
        // passed on to the idle bar afterwards.
        idleBar.applyVis(fieldKind, voiceBlocked, lockBar)
        screenshotChip.apply(fieldKind, voiceBlocked, lockBar || inkOwnsBar)
        idleBar.setRecording(recording)
    }

    /** Space tap: handwriting first, else the board. */
    fun onEnglishSpaceTap(): Boolean {
        // 手寫板要拍板時，空白鍵交給手寫，不送 Space。
        if (handwriting?.guardSpace() == true) return true
        // Always returns true: Space is consumed either by handwriting or by the board.
        englishBoard.onSpaceTap()
        return true
    }

    /** Collapses More, cancels ink and finishes the board draft. */
    fun finishEnglishDraft() {
        // Order matches resetSelection: More collapses and ink is cancelled before the board
        // commits its draft.
        suggestBar.collapseMore()
        handwriting?.cancel()
        englishBoard.finishDraft()
    }

    /** @return true if handwriting or the board consumed the backspace. */
    fun consumeBackspace(): Boolean =
        // ⌫ 先撤手寫 ink，再交給英文板。
        (handwriting?.undo() == true) || englishBoard.consumeBackspace()

    /** Shows board suggestions unless the bar is locked. */
    fun onBoardSuggestions(items: List<SuggestChip>, onPick: (SuggestChip) -> Unit) {
        // While the bar is locked, incoming suggestions are dropped rather than queued.
        if (lockSuggestions) return
        suggestBar.show(items, onPick)
    }

    companion object {
        /**
         * Wires all chrome controls and returns the [ImeChrome].
         */
        fun attach(
            root: View,
            englishDict: EnglishDict,
            strokeDict: StrokeDictionary = StrokeDictionary.EMPTY,
            enZhDict: EnZhDict = EnZhDict.EMPTY,
            suchengTable: SuchengTable,
            suchengAssoc: SuchengAssoc,
            suchengPhrases: SuchengPhrases,
            cancelVoice: () -> Unit,
            cursor: () -> Pair<Int, Int>?,
            /** The editor's current connection; handwriting only runs while it stays the same. */
            conn: () -> Any?,
            commitText: (String) -> Unit,
            setComposingText: (String) -> Unit,
            finishComposingText: () -> Unit,
            delete: () -> Unit,
            onEnglishMode: () -> Unit = {},
            onEnter: () -> Unit,
            onSpaceTouch: (View, MotionEvent) -> Boolean,
            onBackspaceTouch: (View, MotionEvent) -> Boolean,
            actionHost: ActionHost,
            layout: () -> ActionLayout,
            loadSuchengFreq: () -> Map<String, Int> = { emptyMap() },
            recordSuchengPick: (String, String) -> Unit = { _, _ -> },
            loadUserPhrases: () -> List<UserPhrase> = { emptyList() },
            addUserPhrase: (String, String) -> Unit = { _, _ -> },
            letterScale: () -> TypeScale = { TypeScale.Default },
            scale: () -> TypeScale = { TypeScale.Default },
            autoCommit: () -> HandwritingAutoCommitSettings = { HandwritingAutoCommitSettings() },
            strokeKeys: () -> StrokeKeys = { StrokeKeys() },
        ): ImeChrome {
            // All parts are built before the ImeChrome, because the board and handwriting
            // callbacks below capture chrome and read its fields.
            val english = EnglishBoard()
            val suggest = EnglishSuggestBar(
                scroll = root.findViewById(R.id.suggest_bar),
                row = root.findViewById(R.id.suggest_row),
                idleTools = root.findViewById(R.id.idle_tools), // right rail
                expanded = root.findViewById(R.id.candidate_expanded), // More expand panel
            )
            val idle = IdleBar(
                root.findViewById(R.id.idle_left), root.findViewById(R.id.idle_right), actionHost,
            )
            val screenshot = ScreenshotChip(
                root.findViewById(R.id.key_screenshot), actionHost, layout,
            )
            val chrome = ImeChrome(root, english, suggest, idle, screenshot, layout, scale,
                autoCommit, strokeKeys, onEnglishMode)
            // Shared by the number and English boards. When handwriting is absent, guardSpace
            // yields null, which is not true, so onEnter runs.
            val onEnterKey: () -> Unit = {
                // 手寫板要拍板時，⏎ 交給手寫，不送給 app。
                if (chrome.handwriting?.guardSpace() != true) onEnter()
            }
            // 數字板：輸入字元先經 cancelVoice 再 commit。
            root.findViewById<View?>(R.id.number_body)?.let {
                // The number board is wired only when the layout contains number_body, and its
                // typed text passes through cancelVoice before commitText.
                NumberBoard().attach(
                    root = it,
                    commitText = { t -> cancelVoice(); commitText(t) },
                    onEnter = onEnterKey,
                    // ⌫ 與英文板共用同一觸控處理。
                    onBackspaceTouch = onBackspaceTouch,
                )
            }
            // English QWERTY board; its suggestions go through [onBoardSuggestions].
            english.attach(
                root = root.findViewById(R.id.english_body),
                deps = EnglishBoard.Deps(
                    beforeInput = cancelVoice,
                    readSelection = cursor,
                    commitText = commitText,
                    setComposing = setComposingText,
                    finishComposing = finishComposingText,
                    deleteBackward = delete,
                    onEnter = onEnterKey,
                    onSpaceTouch = onSpaceTouch,
                    onBackspaceTouch = onBackspaceTouch,
                    onSuggestions = { items -> chrome.onBoardSuggestions(items, english::onSuggestChip) },
                    dict = englishDict,
                    enZh = enZhDict,
                    sucheng = suchengTable,
                    strokes = strokeDict,
                    assoc = suchengAssoc,
                    phrases = suchengPhrases,
                    userFreq = loadSuchengFreq,
                    onSuchengLearn = recordSuchengPick,
                    userPhrases = loadUserPhrases,
                    onRememberPhrase = addUserPhrase,
                    layout = layout,
                    dispatch = { id -> dispatchAction(actionHost, layout(), id) },
                    letterScale = letterScale,
                ),
            )
            // Installed last, so until this assignment onEnterKey's guard sees null and forwards
            // Enter directly. Handwriting commits through english.commitHandwriting, not the raw
            // commitText. On busy, the callback collapses More, records inkOwnsBar and re-applies
            // the chip with cached state; on not busy, the chip returns unless the bar is locked.
            chrome.handwriting = HandwritingController(
                root = root,
                beforeInput = cancelVoice,
                readSelection = cursor,
                editorToken = conn,
                commit = { text -> english.commitHandwriting(text) },
                ownerChanged = { busy ->
                    // 手寫佔用時收起 More。
                    if (busy) suggest.collapseMore()
                    // 手寫板佔候選條時隱藏截圖 chip。
                    chrome.inkOwnsBar = busy
                    screenshot.apply(chrome.fieldKind, chrome.voiceBlocked,
                        chrome.lockSuggestions || busy)
                },
            )
            // The returned chrome owns the handwriting controller, which close releases.
            return chrome
        }
    }
}
