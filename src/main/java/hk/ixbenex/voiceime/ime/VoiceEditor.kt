package hk.ixbenex.voiceime.ime

/** The text around a collapsed caret and the caret's absolute selection. */
data class VoiceEditorSnapshot(
    val before: String,
    val after: String,
    val selectionStart: Int,
    val selectionEnd: Int,
)

/** A new connection may take over dictation only when the editor still looks as it was left. */
fun canRebindVoiceEditor(checkpoint: VoiceEditorSnapshot?, next: VoiceEditorSnapshot?): Boolean =
    checkpoint != null && next != null && checkpoint == next

/** Which field an editor is, without its connection. */
data class VoiceEditorIdentity(
    val packageName: String?,
    val fieldId: Int,
    val fieldName: String?,
    val inputType: Int,
    val imeOptions: Int,
)

/** Same field as last time, whether or not the framework reports a restart. */
fun sameVoiceEditor(last: VoiceEditorIdentity?, current: VoiceEditorIdentity, restarting: Boolean): Boolean =
    last != null && last == current
