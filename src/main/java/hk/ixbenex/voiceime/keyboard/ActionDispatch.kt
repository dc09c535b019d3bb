/*
 * Routes a toolbar or menu action id to the matching ActionHost callback after a shared pre-input
 * hook. Ids outside the fixed set fall through to the user-insert check, and any other id does
 * nothing more.
 */
package hk.ixbenex.voiceime.keyboard

import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.isUserInsertId
import hk.ixbenex.voiceime.ime.lookupPayload

/** Single dispatch for action ids; unknown user-insert ids commit their payload text. */
internal fun dispatchAction(host: ActionHost, layout: ActionLayout, id: String): Unit = with(host) {
    // Runs for every id, even one that ends up matching nothing.
    beforeInput()
    when (id) {
        "enter" -> {
            enter()
        }
        "clip_history" -> {
            clipHistory()
        }
        "paste" -> {
            paste()
        }
        "screenshot" -> {
            pasteScreenshot()
        }
        "select_all" -> {
            selectAll()
        }
        "settings" -> {
            settings()
        }
        "lookup" -> {
            lookup()
        }
        "emoji" -> {
            emoji()
        }
        "switch_ime" -> {
            switchIme()
        }
        "space" -> {
            spaceTap()
        }
        else -> {
            if (isUserInsertId(id)) {
                // A null payload commits nothing.
                lookupPayload(layout, id)?.let { commitText(it) }
            }
        }
    }
}
