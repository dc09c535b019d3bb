/*
 * Holds the inset screen bounds and the same bounds cut at the keyboard top.
 */
package hk.ixbenex.voiceime.keyboard

import hk.ixbenex.voiceime.ime.PopupBounds

data class SelectionPopupViewport(val screen: PopupBounds, val app: PopupBounds)
