/*
 * Binds the comma, period and question keys under a root; each click passes the clicked view's
 * String tag to onMark, and a key without one does nothing.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.View

import hk.ixbenex.voiceime.R

/**
 * The three inline punctuation keys: comma, period and question mark.
 * Commits [onMark] with the key's `tag`.
 */
object PunctKeys {
  private val IDS =
    intArrayOf(
      R.id.punct_comma,
      R.id.punct_period,
      R.id.punct_question,
    )

  fun bind(
    root: View,
    onMark: (String) -> Unit,
  ) {
    for (id in IDS) {
      KeyHaptic.bindClick(root.findViewById(id)) { v ->
        (v.tag as? String)?.let(onMark)
      }
    }
  }
}
