/*
 * Wires the number board: tagged text keys anywhere under the root commit their tag, and enter and
 * backspace go to the caller's handlers. Only views present when attach runs get bound.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import hk.ixbenex.voiceime.R

/**
 * Binds the number board's keys. Every text key carrying a string tag
 * commits that tag; enter and backspace route to the caller's glue.
 */
class NumberBoard {
  fun attach(
    root: View,
    commitText: (String) -> Unit,
    onEnter: () -> Unit,
    onBackspaceTouch: (View, MotionEvent) -> Boolean,
  ) {
    bindTagged(root as ViewGroup, commitText)
    KeyHaptic.bindClick(root.findViewById(R.id.key_enter_num)) { onEnter() }
    root.findViewById<View>(R.id.key_backspace_num).setOnTouchListener { v, e ->
      onBackspaceTouch(v, e)
    }
  }

  private fun bindTagged(
    parent: ViewGroup,
    commitText: (String) -> Unit,
  ) {
    for (i in 0 until parent.childCount) {
      // Groups recurse depth-first; a TextView, buttons included, is bound only if its tag is a
      // String, and every other view is skipped.
      when (val child = parent.getChildAt(i)) {
        is ViewGroup -> bindTagged(child, commitText)
        is TextView ->
          (child.tag as? String)
            ?.let { tag -> KeyHaptic.bindClick(child) { commitText(tag) } }
      }
    }
  }
}
