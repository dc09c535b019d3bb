/*
 * Editing steps for English input: set or commit text, finish composing, delete backward.
 */
package hk.ixbenex.voiceime.ime

sealed class EnglishAction {
  data class SetComposing(val text: String) : EnglishAction()
  data class Commit(val text: String) : EnglishAction()
  data object FinishComposing : EnglishAction()
  data object DeleteBackward : EnglishAction()
}
