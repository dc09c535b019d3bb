/*
 * Selects the whole text of the focused field, first through the editor's select-all action and
 * otherwise by selecting the span of the extracted text; a RuntimeException from the connection
 * counts as failure. readEditorCursor reads the editor's absolute selection from the same
 * extracted text.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

fun selectAllInField(ic: InputConnection): Boolean {
    if (try { ic.performContextMenuAction(android.R.id.selectAll) } catch (e: RuntimeException) { false }) return true
    val req = ExtractedTextRequest()
    val text = try { ic.getExtractedText(req, 0) } catch (e: RuntimeException) { null } ?: return false
    val selected = text.text ?: return false
    val start = text.startOffset.coerceAtLeast(0)
    return try { ic.setSelection(start, start + selected.length) } catch (e: RuntimeException) { false }
}

/** The editor's absolute selection start and end; null without a connection or readable cursor. */
fun readEditorCursor(ic: InputConnection?): Pair<Int, Int>? {
    val text = try { ic?.getExtractedText(ExtractedTextRequest(), 0) } catch (e: RuntimeException) { null } ?: return null
    if (text.selectionStart < 0 || text.selectionEnd < 0) return null
    val start = text.startOffset.coerceAtLeast(0)
    return start + text.selectionStart to start + text.selectionEnd
}
