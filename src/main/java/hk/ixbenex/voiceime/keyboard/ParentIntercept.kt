/*
 * Keeps every ancestor from intercepting a press that a key owns (a held mic chip or button), or
 * hands the gesture back to them when the press ends. Called both as an extension (IdleBar) and
 * with the view as an argument (the service's mic button).
 */
package hk.ixbenex.voiceime.keyboard

import android.view.View
import android.view.ViewGroup

/** Asks each parent up the tree not to intercept ([disallow] true) or to intercept again. */
fun disallowInterceptThroughParents(view: View, disallow: Boolean) {
    var parent = view.parent
    while (parent is ViewGroup) {
        parent.requestDisallowInterceptTouchEvent(disallow)
        parent = parent.parent
    }
}

@JvmName("disallowInterceptThroughParentsOf")
fun View.disallowInterceptThroughParents(disallow: Boolean) = disallowInterceptThroughParents(this, disallow)
