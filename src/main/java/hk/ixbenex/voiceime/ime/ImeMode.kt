/*
 * The two input modes: voice input and the English keyboard.
 */
package hk.ixbenex.voiceime.ime

enum class ImeMode { Voice, English }

/*
 * Pure state-transition rules for the keyboard: shift cycles Off to Once to Caps on tap, a letter
 * is uppercased unless shift is Off and then drops a one-shot shift, layer toggles move between
 * letters and two symbol pages, a voice mode request becomes English while voice is blocked, and a
 * comma repeated within 400 ms becomes a period.
 */

internal const val COMMA_DOUBLE_TAP_MS = 400L

internal fun nextShiftOnTap(state: ShiftState): ShiftState = when (state) {
    ShiftState.Off -> ShiftState.Once
    ShiftState.Once -> ShiftState.Caps
    ShiftState.Caps -> ShiftState.Off
}

internal fun letterToCommit(lower: Char, shift: ShiftState): String =
    (if (shift == ShiftState.Off) lower else lower.uppercaseChar()).toString()

internal fun nextShiftAfterLetter(state: ShiftState): ShiftState =
    if (state == ShiftState.Once) ShiftState.Off else state

internal fun toggleEnglishLayer(layer: EnglishLayer): EnglishLayer = when (layer) {
    EnglishLayer.Letters -> EnglishLayer.Symbols
    EnglishLayer.Symbols, EnglishLayer.SymbolsMore -> EnglishLayer.Letters
}

/** Switches between the two symbol pages; from letters it opens the second symbol page. */
internal fun toggleSymbolsMore(layer: EnglishLayer): EnglishLayer = when (layer) {
    EnglishLayer.Letters -> EnglishLayer.SymbolsMore
    EnglishLayer.Symbols -> EnglishLayer.SymbolsMore
    EnglishLayer.SymbolsMore -> EnglishLayer.Symbols
}

/**
 * The current mode is not used; only the block flag and the target decide.
 */
internal fun decideModeTap(current: ImeMode, voiceBlocked: Boolean, target: ImeMode): ImeMode =
    if (voiceBlocked && target == ImeMode.Voice) ImeMode.English else target

/** Two comma taps within [COMMA_DOUBLE_TAP_MS] => replace trailing ',' with '.' instead of inserting a second ','. */
internal fun decideCommaTap(elapsedSinceLastCommaMs: Long?): CommaTap =
    if (elapsedSinceLastCommaMs != null && elapsedSinceLastCommaMs <= COMMA_DOUBLE_TAP_MS)
        CommaTap.ReplaceWithPeriod
    else
        CommaTap.InsertComma
