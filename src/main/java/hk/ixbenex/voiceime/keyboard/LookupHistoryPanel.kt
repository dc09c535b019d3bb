/*
 * Builds an overlay over the keyboard stack that lists looked-up characters with their Sucheng
 * codes, under a recent tab and a favorites tab. Entries arrive in pages of 40 read asynchronously
 * through LookupHistory and kept in a small LRU cache keyed by page offset. The adapter reports
 * the full count at once and requests a missing page when one of its rows is drawn. Every reload
 * or collapse bumps a generation counter, so callbacks from older reads are ignored. While the
 * panel is open, any history change triggers a reload through onChanged.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.Context
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.ime.suggestChipSp
import hk.ixbenex.voiceime.pref.LookupEntry
import hk.ixbenex.voiceime.sucheng.suchengRoot
import hk.ixbenex.voiceime.sucheng.SuchengTable
import java.io.Closeable

class LookupHistoryPanel(
    root: View,
    private val history: LookupHistory,
    private val table: SuchengTable,
    private val allowed: () -> Boolean,
    private val scale: () -> TypeScale,
) : Closeable {
    private val context = root.context
    val view: LinearLayout
    private val list: ListView
    private val empty: TextView
    private val recent: TextView
    private val favorites: TextView
    private val clear: TextView
    private val adapter = EntriesAdapter()
    /**
     * Keys are page offsets (0, 40, 80, …), and six pages hold up to 240 entries. An evicted page
     * is simply read again when getView next meets one of its rows.
     */
    private val pages = LruCache<Int, List<LookupEntry>>(6)
    /**
     * Offsets whose read is in flight, so that repeated getView calls for rows of the same missing
     * page issue only one read.
     */
    private val pending = mutableSetOf<Int>()
    private var favoriteTab = false
    /**
     * Ticket source: a callback applies its result only if it still carries the latest value.
     */
    private var generation = 0L
    private var total = 0
    private var textSp = 16f
    private var closed = false
    /**
     * Held in a field so that close can compare by identity and clear only the listener this panel
     * installed.
     */
    private val changed: () -> Unit = { if (isOpen) reload() }

    /**
     * Layout, top to bottom: a title row with a close button, a tab row with the clear button
     * pushed right by a weighted spacer, then the list and empty text stacked in a frame that
     * takes the remaining height.
     */
    init {
        view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.getColor(R.color.ime_bg))
            isClickable = true
            visibility = View.GONE
        }
        list = ListView(context).apply {
            divider = null
            setPadding(dp(4), 0, dp(4), 0)
            clipToPadding = false
        }
        empty = TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setTextColor(context.getColor(R.color.ime_text_muted))
        }
        recent = button(R.string.lookup_recent) { select(false) }
        favorites = button(R.string.lookup_favorites) { select(true) }
        clear = button(R.string.lookup_clear_recent) { if (allowed()) history.clearRecent() }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                setText(R.string.lookup_title)
                gravity = Gravity.CENTER_VERTICAL
                textSize = 14f
                setTextColor(context.getColor(R.color.ime_text))
                setPadding(dp(8), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, dp(40), 1f))
            addView(button(R.string.overlay_close) { collapse() })
        }
        view.addView(header)
        view.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(recent)
            addView(favorites)
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            clear.textSize = 12f
            addView(clear)
        })
        view.addView(FrameLayout(context).apply {
            addView(list, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(empty, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The ListView shows the empty text in place of rows while the adapter count is zero.
        list.emptyView = empty
        root.findViewById<FrameLayout>(R.id.keyboard_stack)
            .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Replaces any listener already set on the shared history.
        history.onChanged = changed
    }

    val isOpen: Boolean get() = view.visibility == View.VISIBLE

    /**
     * Reads the text size from the current scale each time the panel opens, then attaches the
     * adapter and loads the first page.
     */
    fun show() {
        if (closed || !allowed()) return
        textSp = suggestChipSp(scale())
        empty.textSize = textSp
        view.visibility = View.VISIBLE
        view.bringToFront()
        list.adapter = adapter
        reload()
    }

    /**
     * Bumping the generation makes in-flight reads fail valid. Detaching the adapter and resetting
     * the cache, the pending set and total leaves the list empty for the next show.
     */
    fun collapse() {
        generation++
        view.visibility = View.GONE
        list.adapter = null
        pages.evictAll()
        pending.clear()
        total = 0
    }

    /**
     * Re-selecting the current tab does nothing. Switching tabs scrolls to the top and reloads
     * without restoring the old position.
     */
    private fun select(value: Boolean) {
        if (favoriteTab == value) return
        favoriteTab = value
        list.setSelection(0)
        reload(keepPosition = false)
    }

    /**
     * A result applies only to the newest request, and only while the panel is still open,
     * attached, not closed and allowed.
     */
    private fun valid(ticket: Long) =
        !closed && ticket == generation && isOpen && view.isAttachedToWindow && allowed()

    /**
     * Captures the scroll position before the cache is cleared, then fetches page 0 under a new
     * ticket. The total comes from the count that matches the current tab.
     */
    private fun reload(keepPosition: Boolean = true) {
        val ticket = ++generation
        val first = if (keepPosition) list.firstVisiblePosition else 0
        val top = if (keepPosition) list.getChildAt(0)?.top ?: 0 else 0
        pages.evictAll()
        pending.clear()
        history.read(favoriteTab, 0) { result ->
            if (!valid(ticket)) return@read
            result.onSuccess { page ->
                total = if (favoriteTab) page.favoriteCount else page.recentCount
                pages.put(0, page.entries)
                recent.text = context.getString(R.string.lookup_recent_count, page.recentCount)
                favorites.text =
                    context.getString(R.string.lookup_favorite_count, page.favoriteCount)
                recent.setTextColor(
                    context.getColor(if (!favoriteTab) R.color.ime_mic_idle else R.color.ime_text_muted))
                favorites.setTextColor(
                    context.getColor(if (favoriteTab) R.color.ime_mic_idle else R.color.ime_text_muted))
                recent.isSelected = !favoriteTab
                favorites.isSelected = favoriteTab
                // Clearing applies only to recent entries, so the button is hidden on the
                // favorites tab and when there is nothing to clear.
                clear.visibility = if (favoriteTab || total <= 0) View.GONE else View.VISIBLE
                empty.setText(
                    if (favoriteTab) R.string.lookup_empty_favorites else R.string.lookup_empty_recent)
                adapter.notifyDataSetChanged()
                // Restores the saved position, clamped to the new last row. For example, if the
                // first visible row was 55 and the total shrank to 30, row 29 is shown.
                if (total > 0) list.setSelectionFromTop(first.coerceAtMost(total - 1), top)
            }.onFailure { fail() }
        }
    }

    /**
     * Uses the current generation without incrementing it, so several page reads can run at once
     * and all stay valid until the next reload or collapse.
     */
    private fun load(offset: Int) {
        if (!pending.add(offset)) return
        val ticket = generation
        history.read(favoriteTab, offset) { result ->
            if (!valid(ticket)) return@read
            pending.remove(offset)
            result.onSuccess {
                pages.put(offset, it.entries)
                adapter.notifyDataSetChanged()
            }.onFailure { fail() }
        }
    }

    /**
     * Any read failure closes the panel after showing the toast.
     */
    private fun fail() {
        Toast.makeText(context, R.string.lookup_read_failed, Toast.LENGTH_SHORT).show()
        collapse()
    }

    private fun button(label: Int, action: () -> Unit) = TextView(context).apply {
        setText(label)
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(context.getColor(R.color.ime_text_muted))
        setPadding(dp(8), 0, dp(8), 0)
        minWidth = dp(48)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40))
        KeyHaptic.bindClick(this) { action() }
    }

    /**
     * Collapses before setting closed, which also invalidates any reads still in flight.
     */
    override fun close() {
        collapse()
        closed = true
        if (history.onChanged === changed) history.onChanged = null
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private inner class EntriesAdapter : BaseAdapter() {
        override fun getCount() = total
        // Finds the cached page, then the index within it. For example, position 85 maps to the
        // page at 80, index 5. Returns null if that page is not cached yet.
        override fun getItem(position: Int) =
            pages.get(position / 40 * 40)?.getOrNull(position % 40)
        override fun getItemId(position: Int) = getItem(position)?.id ?: -1L

        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
            // Rows are reused only if they are LinearLayouts built here, whose three children are
            // the character, the codes text and the star, read back by index below.
            val row = recycled as? LinearLayout ?: LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56)
                addView(TextView(context).apply {
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.ime_text))
                }, LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT))
                addView(TextView(context).apply {
                    setTextColor(context.getColor(R.color.ime_text_muted))
                    setPadding(dp(4), dp(6), dp(4), dp(6))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageView(context).apply {
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    isFocusable = true
                }, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
            val entry = getItem(position)
            val word = row.getChildAt(0) as TextView
            val code = row.getChildAt(1) as TextView
            val star = row.getChildAt(2) as ImageView
            word.textSize = textSp * 1.4f
            word.text = entry?.character.orEmpty()
            code.textSize = textSp
            // Each code becomes one line: the roots from suchengRoot for its letters, then the
            // code in upper case. A character with no codes shows the missing-code text, and a row
            // whose page has not loaded shows the loading text.
            code.text = entry?.let { item ->
                table.codesFor(item.character).takeIf { it.isNotEmpty() }?.joinToString("\n") { raw ->
                    "${raw.mapNotNull { suchengRoot(it) }.joinToString("")}  ${raw.uppercase()}"
                } ?: context.getString(R.string.lookup_missing_code)
            } ?: context.getString(R.string.clipboard_loading)
            star.isEnabled = entry != null
            star.visibility = if (entry != null) View.VISIBLE else View.INVISIBLE
            star.setImageResource(
                if (entry?.favorite == true) R.drawable.ic_lookup_star
                else R.drawable.ic_lookup_star_outline)
            star.setColorFilter(
                context.getColor(
                    if (entry?.favorite == true) R.color.ime_text_learned else R.color.ime_text_muted))
            star.isSelected = entry?.favorite == true
            star.contentDescription = entry?.let {
                context.getString(
                    if (it.favorite) R.string.lookup_unfavorite else R.string.lookup_favorite,
                    it.character)
            }
            // The star is disabled right after a tap so it cannot be tapped twice. The reload that
            // follows the change rebinds the row and enables it again.
            KeyHaptic.bindClick(star) {
                val item = entry ?: return@bindClick
                if (!allowed() || !isOpen) return@bindClick
                star.isEnabled = false
                history.setFavorite(item.character, !item.favorite)
            }
            // A placeholder row asks for its whole page. Because of the pending set, only the
            // first such row sends the read.
            if (entry == null) load(position / 40 * 40)
            return row
        }
    }
}
