/*
 * Pure decisions for clipboard history: whether a copy is recorded, whether the history may open,
 * and how a new clip reorders the list.
 */
package hk.ixbenex.voiceime.ime

fun decideClipCapture(enabled: Boolean, sensitive: Boolean, text: String?): ClipCapture = when {
    // The checks run in order, and any single failing condition yields Ignore.
    !enabled -> ClipCapture.Ignore
    sensitive -> ClipCapture.Ignore
    // Null, empty and whitespace-only clips are all skipped.
    text.isNullOrBlank() -> ClipCapture.Ignore
    else -> ClipCapture.Capture
}

/** 有記錄且未在錄音時才開啟剪貼簿歷史。 */
fun decideClipHistory(state: UiState, items: List<String>): ClipHistoryGate = when {
    state is UiState.Recording -> ClipHistoryGate.Ignore
    items.isEmpty() -> ClipHistoryGate.Ignore
    else -> ClipHistoryGate.Open
}

/** 新文字置前、完全重複者移除。 */
fun insertClipHistory(items: List<String>, text: String): List<String> =
    listOf(text) + items.filterNot { it == text }
