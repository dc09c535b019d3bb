/*
 * The top-left corner, in whole pixels, at which the selection popup is shown.
 */
package hk.ixbenex.voiceime.ime

data class PopupPoint(val x: Int, val y: Int)
