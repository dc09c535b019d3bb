/*
 * Shows the user's saved phrases as a list, with a delete button on each row and a button that
 * clears them all. Every change goes to the store first. render() then rebuilds the whole list
 * from store.load(), so the screen always matches what is stored.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import hk.ixbenex.voiceime.pref.UserPhrasesStore

internal class UserPhrasesUi(private val activity: Activity, private val store: UserPhrasesStore) {
    private val list: LinearLayout = activity.findViewById(R.id.user_phrases_list)
    private val clear: Button = activity.findViewById(R.id.clear_user_phrases)

    fun bind() {
        clear.setOnClickListener { store.clear(); render() }
        render()
    }

    fun render() {
        // The list is rebuilt from scratch each time, so old rows and the empty message never pile
        // up.
        list.removeAllViews()
        val phrases = store.load()
        // With no phrases, a placeholder message is shown and the clear button is turned off.
        if (phrases.isEmpty()) {
            list.addView(TextView(activity).apply {
                text = activity.getString(R.string.settings_user_phrases_empty)
                textSize = 13f
            })
            clear.isEnabled = false
            return
        }
        clear.isEnabled = true
        // Turns 4 dp into pixels for the row spacing. A density of 2.75 gives 11 px.
        val density = activity.resources.displayMetrics.density
        // Rows appear in reverse of the order load() returns.
        phrases.asReversed().forEach { phrase ->
            list.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply {
                    // Zero width with weight 1 lets the text fill the free space, so the delete
                    // button keeps its own width.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    text = activity.getString(R.string.settings_user_phrases_row, phrase.word, phrase.enc)
                    textSize = 14f
                })
                addView(Button(activity).apply {
                    text = activity.getString(R.string.settings_user_phrases_delete)
                    // Drops the button's default minimum width so it stays small.
                    minWidth = 0
                    setOnClickListener { store.remove(phrase.enc, phrase.word); render() }
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = (4 * density).toInt() })
        }
    }
}
