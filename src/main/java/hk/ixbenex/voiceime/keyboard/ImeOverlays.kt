/*
 * Coordinates the overlays. Each toggle notes whether its overlay was closed, collapses
 * everything, and then shows only that overlay. Before showing, fit sizes the overlay to the
 * visible keyboard body height, and that height also sets the emoji picker's rows and columns
 * through emojiGridSpec. The clipboard panel opens by its own path and calls back through
 * onPanelShown so it gets the same fit.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.emoji2.emojipicker.EmojiPickerView
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.emojiGridSpec

/**
 * The IME's single-slot overlays: Emoji, Clipboard history, and Lookup history, each sitting above
 * the keyboard body in the overlay slot.
 *
 * [toggleEmoji] / [toggleLookup] show or hide them; the emoji picker is inflated from its
 * `ViewStub` only on first use.
 */
internal class ImeOverlays(
    host: View,
    private val clips: ClipHistoryPanel,
    lookupPanel: LookupHistoryPanel? = null,
    commit: (String) -> Unit,
) {
    private val lookup = lookupPanel
    private val commitEmoji = commit
    private val englishBody: View = host.findViewById(R.id.english_body)
    /**
     * May be null, in which case the number body is skipped when the visible height is chosen.
     */
    private val numberBody: View? = host.findViewById(R.id.number_body)
    private val emoji: View = host.findViewById(R.id.emoji_overlay)
    /**
     * Looked up once at construction; after one successful inflation the cached picker is used and
     * the stub is not touched again.
     */
    private val stub: ViewStub? = host.findViewById(R.id.emoji_picker_stub)
    private var picker: EmojiPickerView? = null

    init {
        // Both close buttons collapse all overlays, not only their own.
        host.findViewById<View>(R.id.emoji_close).setOnClickListener { collapse() }
        host.findViewById<View>(R.id.clip_close).setOnClickListener { collapse() }
        // Size the clipboard panel like the other overlays when it opens.
        clips.onPanelShown = { fit(it) }
    }

    fun collapse() {
        collapseEmoji()
        lookup?.collapse()
        clips.collapse()
    }

    /** Collapse everything and close the lookup panel. */
    fun close() {
        collapse()
        // Differs from collapse only by also calling close on the lookup panel.
        lookup?.close()
    }

    /** Collapse the emoji and lookup overlays, leaving the clipboard as it is. */
    fun collapseOtherPanels() {
        collapseEmoji()
        lookup?.collapse()
    }

    fun toggleLookup() {
        val panel = lookup ?: return
        // Read before collapse() so the toggle reflects the state at the moment of the tap.
        val shouldShow = !panel.isOpen
        collapse()
        if (shouldShow) {
            fit(panel.view)
            panel.show()
        }
    }

    fun collapseEmoji() {
        emoji.visibility = View.GONE
    }

    fun toggleEmoji() {
        // If the picker cannot be created, the method returns with every overlay collapsed and
        // emoji hidden.
        val shouldShow = emoji.visibility != View.VISIBLE
        collapse()
        if (shouldShow) {
            if (ensurePicker() == null) return
            fit(emoji)
            emoji.visibility = View.VISIBLE
        }
    }

    /** Inflate the emoji picker on first use only. Null if the view can't be created. */
    private fun ensurePicker(): EmojiPickerView? {
        picker?.let { return it }
        val created = try {
            // as? gives null when the inflated root isn't an EmojiPickerView; since picker stays
            // null, inflation is tried again on the next toggle.
            stub?.inflate() as? EmojiPickerView
        } catch (e: RuntimeException) {
            // If the picker can't be inflated, emoji stays unavailable instead of crashing.
            null
        }
        // Each picked item's emoji string is passed to commitEmoji.
        created?.setOnEmojiPickedListener { item -> commitEmoji(item.emoji) }
        picker = created
        return created
    }

    // Sizes the picker's grid to the overlay height; a failure keeps the picker's default grid.
    private fun applyGrid(overlayHeightPx: Int) {
        val picker = this.picker ?: return
        val density = emoji.resources.displayMetrics.density
        val grid = emojiGridSpec(overlayHeightPx, density)
        try {
            picker.emojiGridColumns = grid.columns
            picker.emojiGridRows = grid.rows
        } catch (e: RuntimeException) {
        }
    }

    /** Stretch [overlay] to the height of the visible keyboard body and bring it to the front.
     * Before layout the body height is 0, so the overlay keeps its size and the grid uses the
     * overlay's own current height. */
    private fun fit(overlay: View) {
        val h = visibleBodyHeight()
        if (h > 0) {
            val lp = overlay.layoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = h
            overlay.layoutParams = lp
        }
        // Before the first layout h is 0, so the grid uses the overlay's current height, which may
        // be 0 as well.
        applyGrid(if (h > 0) h else overlay.height)
        // Draw above the sibling views.
        overlay.bringToFront()
    }

    /** Height of the visible keyboard body: English first, then number, falling back to the
     * English body's height. */
    private fun visibleBodyHeight(): Int {
        // A body counts only when it is visible and already laid out with a positive height.
        if (englishBody.visibility == View.VISIBLE && englishBody.height > 0) return englishBody.height
        numberBody?.let { body ->
            if (body.visibility == View.VISIBLE && body.height > 0) return body.height
        }
        // This fallback may be 0 before layout, and fit then leaves the overlay's size unchanged.
        return englishBody.height
    }
}
