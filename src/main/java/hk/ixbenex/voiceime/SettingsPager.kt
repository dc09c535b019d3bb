/*
 * Shows one settings page at a time by pairing each tab button with the page at the same index; a
 * click shows that page, makes its button bold and selected, and hides the rest.
 */
package hk.ixbenex.voiceime

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

class SettingsPager(
    private val buttons: List<TextView>,
    private val pages: List<View>,
) {
    var selectedIndex = 0
        private set

    init {
        require(buttons.size == pages.size)
        for (index in buttons.indices) buttons[index].setOnClickListener { show(index) }
        show(0)
    }

    fun show(index: Int) {
        // An index outside the pages is ignored, so the current selection stays.
        if (index !in pages.indices) return
        selectedIndex = index
        for (i in pages.indices) pages[i].visibility = if (i == selectedIndex) View.VISIBLE else View.GONE
        for (i in buttons.indices) {
            buttons[i].setTypeface(null, if (i == selectedIndex) Typeface.BOLD else Typeface.NORMAL)
            buttons[i].isSelected = i == selectedIndex
        }
    }
}
