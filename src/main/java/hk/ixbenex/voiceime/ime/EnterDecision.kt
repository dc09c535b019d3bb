/*
 * Result of an Enter press: insert a newline or perform an editor action by id.
 */
package hk.ixbenex.voiceime.ime

sealed class EnterDecision {
    data object Newline : EnterDecision()
    data class EditorAction(val actionId: Int) : EnterDecision()
}
