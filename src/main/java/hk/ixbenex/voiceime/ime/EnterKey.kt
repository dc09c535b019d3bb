/*
 * Decides what the Enter key does for a target field from its input type and editor options, and
 * which caption it shows. `decideEnter` reads a flag, the action, then multiline input-type bits,
 * in that order. `enterCaption` maps the resulting `EnterDecision` to an `EnterCaption`.
 */
package hk.ixbenex.voiceime.ime

// Values match android.view.inputmethod.EditorInfo.
const val IME_ACTION_GO = 2
const val IME_ACTION_SEARCH = 3
const val IME_ACTION_SEND = 4
const val IME_ACTION_NEXT = 5
const val IME_ACTION_DONE = 6
/**
 * Bit 30. When set, it overrides every action.
 */
const val IME_FLAG_NO_ENTER_ACTION = 1 shl 30
/**
 * The action id occupies the low 8 bits of imeOptions.
 */
const val IME_MASK_ACTION = 0xFF

const val TYPE_TEXT_FLAG_MULTI_LINE =
    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
const val TYPE_TEXT_FLAG_IME_MULTI_LINE =
    android.text.InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE

/**
 * Typing-over selection rule: a nonempty selection is replaced by keystrokes;
 * an empty or absent selection is not.
 */
fun shouldReplaceSelection(selected: CharSequence?): Boolean = !selected.isNullOrEmpty()

/**
 * What ⏎ does for a target field. A plain (and any multiline) field inserts a
 * real newline; a single-line field with a concrete action performs it instead.
 */
fun decideEnter(inputType: Int, imeOptions: Int): EnterDecision {
    // For example, Done combined with this flag still yields Newline.
    if (imeOptions and IME_FLAG_NO_ENTER_ACTION != 0) return EnterDecision.Newline
    val action = imeOptions and IME_MASK_ACTION
    // For example, a multiline search field with imeOptions of 3 gets EditorAction(3) rather than
    // a newline.
    if (action == IME_ACTION_GO || action == IME_ACTION_SEARCH) {
        // Go/Search win even over a multiline flag.
        return EnterDecision.EditorAction(action)
    }
    val multiline = inputType and TYPE_TEXT_FLAG_MULTI_LINE != 0 ||
        inputType and TYPE_TEXT_FLAG_IME_MULTI_LINE != 0
    // Multiline input beats Send, Next and Done.
    if (multiline) return EnterDecision.Newline
    // Any action value besides the five named ones falls back to Newline.
    return when (action) {
        IME_ACTION_SEND, IME_ACTION_NEXT, IME_ACTION_DONE ->
            EnterDecision.EditorAction(action)
        else -> EnterDecision.Newline
    }
}

/**
 * An action id outside the five mapped ones shows the Newline caption.
 */
fun enterCaption(decision: EnterDecision): EnterCaption = when (decision) {
    EnterDecision.Newline -> EnterCaption.Newline
    is EnterDecision.EditorAction -> when (decision.actionId) {
        IME_ACTION_SEARCH -> EnterCaption.Search
        IME_ACTION_GO -> EnterCaption.Go
        IME_ACTION_SEND -> EnterCaption.Send
        IME_ACTION_NEXT -> EnterCaption.Next
        IME_ACTION_DONE -> EnterCaption.Done
        else -> EnterCaption.Newline
    }
}
