/*
 * Keeps one voice-dictation result tied to an InputConnection, writing previews as composing text
 * and final text as committed text through a shared VoiceTextSession. After each successful write
 * it stores a snapshot of the text around the caret. When the editor reconnects with a different
 * connection, rebind compares that checkpoint with a fresh snapshot and marks the dictated text as
 * composing again. begin must run first, and discard drops both the connection and the checkpoint.
 */
package hk.ixbenex.voiceime.voice

import android.os.Build
import android.view.inputmethod.InputConnection
import hk.ixbenex.voiceime.ime.VoiceEditorSnapshot
import hk.ixbenex.voiceime.ime.VoiceTextSession
import hk.ixbenex.voiceime.ime.canRebindVoiceEditor
import hk.ixbenex.voiceime.keyboard.readEditorCursor

class GoogleEditorTarget {
    private val session = VoiceTextSession<InputConnection>()
    private var target: InputConnection? = null
    private var checkpoint: VoiceEditorSnapshot? = null

    fun begin(ic: InputConnection?) {
        target = ic
        session.begin(ic)
        checkpoint = snapshot(ic)
    }

    /**
     * The checkpoint is refreshed only when setComposingText reports success, so a failed write
     * keeps the last good snapshot for rebind.
     */
    fun preview(text: String) = session.preview(text) { x, t ->
        x.setComposingText(t, 1).also { if (it) checkpoint = snapshot(x) }
    }

    fun commit(text: String): Boolean = session.commit(text) { x, t ->
        x.commitText(t, 1).also { if (it) checkpoint = snapshot(x) }
    }

    /**
     * Returns true at once when the same connection comes back, and false when begin left no
     * target or canRebindVoiceEditor rejects the new surroundings.
     */
    fun rebind(ic: InputConnection?): Boolean {
        ic ?: return false
        target ?: return false
        if (ic === target) return true
        val next = snapshot(ic)
        if (!canRebindVoiceEditor(checkpoint, next)) return false
        val start = checkNotNull(next).selectionStart
        // The dictated text must end right at the caret, for example caret 12 with text "hello"
        // gives composing region 7 to 12, and the switch to the new connection happens only if the
        // session accepts it.
        return session.rebind(ic) { x, text ->
            next.before.endsWith(text) && start >= text.length &&
                x.setComposingRegion(start - text.length, start)
        }.also { if (it) { target = ic; checkpoint = next } }
    }

    fun clear() {
        // The checkpoint is re-read only when session.clear reports that it did clear something.
        if (session.clear(::clearPreview)) checkpoint = snapshot(target)
    }

    fun discard() {
        session.discard(::clearPreview)
        target = null; checkpoint = null
    }

    /**
     * Errors from a connection that has gone away are swallowed, so clearing never throws to
     * callers.
     */
    private fun clearPreview(ic: InputConnection) {
        try {
            ic.setComposingText("", 1)
            ic.finishComposingText()
        } catch (_: RuntimeException) {}
    }

    /**
     * Returns null for a null connection, a non-empty selection or any RuntimeException. On
     * Android S and later, offsets are made absolute by adding s.offset, so offset 100 and
     * selectionStart 5 give 105.
     */
    private fun snapshot(ic: InputConnection?): VoiceEditorSnapshot? {
        ic ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val s = ic.getSurroundingText(BEFORE, AFTER, 0)
                if (s != null && s.offset >= 0) {
                    if (s.selectionStart != s.selectionEnd) return null
                    return VoiceEditorSnapshot(
                        s.text.subSequence(0, s.selectionStart).toString().takeLast(BEFORE),
                        s.text.subSequence(s.selectionEnd, s.text.length).toString().take(AFTER),
                        s.offset + s.selectionStart,
                        s.offset + s.selectionEnd,
                    )
                }
            }
            legacySnapshot(ic)
        } catch (_: RuntimeException) { null }
    }

    // Fallback for older Android versions or when surrounding text is unavailable;
    // needs the cursor and both text reads to succeed.
    private fun legacySnapshot(ic: InputConnection): VoiceEditorSnapshot? {
        val cursor = readEditorCursor(ic)
        val before = ic.getTextBeforeCursor(BEFORE, 0)
        val after = ic.getTextAfterCursor(AFTER, 0)
        if (cursor == null || before == null || after == null) return null
        return VoiceEditorSnapshot(before.toString().takeLast(BEFORE), after.toString().take(AFTER),
            cursor.first.toInt(), cursor.second.toInt())
    }

    /**
     * BEFORE and AFTER cap both the editor reads and the trimmed snapshot strings.
     */
    private companion object {
        const val BEFORE = 256
        const val AFTER = 40
    }
}
