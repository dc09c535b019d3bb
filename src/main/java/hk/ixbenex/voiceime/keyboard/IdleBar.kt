/*
 * Keeps two rows of chip views in step with the bound action layout. bind rebuilds the rows only
 * when the idle-bar bindings or user inserts change, or when no chips exist yet; otherwise it just
 * replaces the layout used for dispatch. Built chips are kept in an insertion-ordered map keyed by
 * action id, which applyVis and setRecording use to reach them later. Taps and long presses go
 * through dispatchAction against the latest bound layout, while Hold chips pass raw touches to the
 * host. bind must run first, because applyVis and dispatch do nothing while no layout is bound.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import hk.ixbenex.voiceime.CrashLog
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.ChipBinding
import hk.ixbenex.voiceime.ime.ChipVis
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.IdleBarLayout
import hk.ixbenex.voiceime.ime.IdleGesture
import hk.ixbenex.voiceime.ime.ResolvedChip
import hk.ixbenex.voiceime.ime.UserInsert
import hk.ixbenex.voiceime.ime.actionSpec
import hk.ixbenex.voiceime.ime.resolveIdleBar
import java.util.LinkedHashMap

/** Builds the Idle-bar chip rows from an [IdleBarLayout] and applies their visibility
 * from the runtime flags. */
class IdleBar(
    private val leftRow: LinearLayout,
    private val rightRow: LinearLayout,
    private val host: ActionHost,
) {
    /**
     * Latest layout from bind, stored even when no rebuild happens; null until the first bind.
     */
    private var boundLayout: ActionLayout? = null
    /**
     * This and boundIdle are snapshots compared with equals to decide whether the chip views must
     * be rebuilt.
     */
    private var boundInserts: List<UserInsert>? = null
    private var boundIdle: IdleBarLayout? = null
    private val micPulse = MicPulse()
    /**
     * A duplicate action id overwrites the earlier entry, so only the last view with that id is
     * reachable here, though both stay in their rows.
     */
    private val chips = LinkedHashMap<String, View>()

    fun bind(layout: ActionLayout) {
        // An empty map always forces a rebuild, which covers the first bind and the case where
        // every chip failed to build.
        val rebuild = boundIdle != layout.idleBar
            || boundInserts != layout.inserts
            || chips.isEmpty()
        // Stored before the early return so that later taps and applyVis use the newest layout
        // even when the views are kept.
        boundLayout = layout
        if (!rebuild) return
        boundIdle = layout.idleBar
        boundInserts = layout.inserts
        rebuild(layout)
    }

    /** Resolves and applies chip visibility for the current field. */
    fun applyVis(kind: FieldKind, voiceBlocked: Boolean, lockBar: Boolean) {
        val layout = boundLayout ?: return
        // The pair is destructured as left side, then right side.
        val (left, right) = resolveIdleBar(layout, kind, voiceBlocked, lockBar)
        applySide(left)
        applySide(right)
    }

    /** Marks the mic chip as recording and toggles its pulse. */
    fun setRecording(recording: Boolean) {
        micPulse.setRecording(recording)
        // With no mic chip built, only the pulse state changes.
        val mic = chips["mic"] ?: return
        mic.isSelected = recording
        mic.contentDescription = mic.context.getString(
            if (recording) R.string.key_mic_stop_cd else R.string.key_mic_cd
        )
    }

    private fun rebuild(layout: ActionLayout) {
        // The pulse is detached before the old views are dropped, then reattached below to the new
        // mic chip if one was built.
        micPulse.detach()
        chips.clear()
        leftRow.removeAllViews()
        rightRow.removeAllViews()
        inflateSide(leftRow, layout.idleBar.left, layout)
        inflateSide(rightRow, layout.idleBar.right, layout)
        chips["mic"]?.let { micPulse.attach(it, R.drawable.ime_key_bg) }
    }

    private fun inflateSide(
        row: LinearLayout,
        bindings: List<ChipBinding>,
        layout: ActionLayout,
    ) {
        // Only the last chip on each side is flagged, so it gets no end margin.
        bindings.forEachIndexed { i, b -> addChip(row, layout, b.actionId, i == bindings.lastIndex) }
    }

    private fun addChip(row: LinearLayout, layout: ActionLayout, id: String, lastOnSide: Boolean) {
        // A chip that fails to build is logged and skipped so the rest of the bar still works.
        val spec = actionSpec(layout, id) ?: return
        try {
            val chip = inflateChip(row, id, spec.label, lastOnSide)
            bindGesture(chip, id, spec.idleGesture, spec.secondaryId)
            row.addView(chip)
            // The entry is added only after addView succeeds, so the map holds only views that are
            // in a row.
            chips[id] = chip
        } catch (t: Throwable) {
            CrashLog.write(row.context, t)
        }
    }

    /** Creates the chip view: an icon for mic, settings and paste, otherwise a text label.
     * Icon chips and labels of up to two code points are square; longer labels wrap their text. */
    private fun inflateChip(
        row: LinearLayout, id: String, label: String, lastOnSide: Boolean,
    ): View {
        val context = row.context
        val density = context.resources.displayMetrics.density
        // A 40 dp chip height and 4 dp gap; at density 2.0 these come to 80 px and 8 px.
        val size = (40 * density).toInt()
        val gap = (4 * density).toInt()
        // Code points count a surrogate pair as one, so "OK" (2) is square, while "Undo" (4) wraps
        // its text between 40 dp and 80 dp wide.
        val square = id == "paste" || id == "mic" || id == "settings" ||
            label.codePointCount(0, label.length) <= 2
        val textChip = id != "mic" && id != "settings" && id != "paste"
        val view: View = if (textChip) {
            TextView(context).apply {
                text = label
                setTextColor(context.getColor(R.color.ime_text))
                textSize = if (label.codePointCount(0, label.length) <= 2) 16f else 12f
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
        } else {
            ImageView(context).apply {
                setImageResource(when (id) {
                    "mic" -> R.drawable.ic_mic
                    "paste" -> R.drawable.ic_paste
                    else -> R.drawable.ic_settings
                })
                scaleType = ImageView.ScaleType.FIT_CENTER
                val inset = (8 * density).toInt()
                setPadding(inset, inset, inset, inset)
            }
        }
        view.setBackgroundResource(R.drawable.ime_key_bg)
        view.isClickable = true
        view.isFocusable = true
        view.contentDescription = contentDesc(id, label)
        view.layoutParams = LinearLayout.LayoutParams(
            if (square) size else ViewGroup.LayoutParams.WRAP_CONTENT,
            size,
        ).apply { if (!lastOnSide) marginEnd = gap }
        view.minimumWidth = size
        // Only non-square text chips are capped; single-line END ellipsizing cuts labels past 80
        // dp.
        if (view is TextView && !square) view.maxWidth = (80 * density).toInt()
        return view
    }

    /**
     * The left row's context serves chips on both sides.
     */
    private fun contentDesc(id: String, label: String): String = with(leftRow.context) {
        when (id) {
            "mic" -> getString(R.string.key_mic_cd)
            "settings" -> getString(R.string.key_settings_cd)
            "paste" -> getString(R.string.key_paste_history_cd)
            "emoji" -> getString(R.string.key_emoji_cd)
            else -> label
        }
    }

    private fun bindGesture(chip: View, id: String, gesture: IdleGesture, secondaryId: String?) {
        // Hold chips get touch handling in place of the click path, and the return below skips
        // click and long-click binding.
        if (gesture == IdleGesture.Hold) {
            val haptic = TouchClick()
            haptic.bind(chip) {
                host.finishDraft()
                host.micClick()
            }
            // Intercept disallowing is turned on for down and move and turned off for up or
            // cancel; every event is still passed to host.micTouch, whose result is returned.
            chip.setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        host.finishDraft()
                        v.disallowInterceptThroughParents(true)
                    }
                    MotionEvent.ACTION_MOVE -> v.disallowInterceptThroughParents(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        v.disallowInterceptThroughParents(false)
                }
                val consumed = host.micTouch(v, e)
                // haptic.report runs only on ACTION_UP, after micTouch has handled the event.
                if (e.actionMasked == MotionEvent.ACTION_UP) haptic.report(v)
                consumed
            }
            return
        }
        KeyHaptic.bindClick(chip) {
            host.finishDraft()
            dispatch(id)
        }
        // Chips without a secondary id get no long-click listener.
        if (secondaryId != null) {
            chip.setOnLongClickListener {
                host.finishDraft()
                dispatch(secondaryId)
                true
            }
        }
    }

    private fun dispatch(id: String) {
        // Dispatch uses the layout bound at tap time, not the one the chip was built from.
        val layout = boundLayout ?: return
        dispatchAction(host, layout, id)
    }

    private fun applySide(resolved: List<ResolvedChip>) {
        for (r in resolved) {
            // Resolved ids with no built chip, because they were unknown or failed, are skipped.
            val chip = chips[r.actionId] ?: continue
            when (r.vis) {
                // Shown resets enabled and alpha because the same view may have been Disabled or
                // Reserved earlier.
                ChipVis.Shown -> { chip.visibility = View.VISIBLE; chip.isEnabled = true; chip.alpha = 1f }
                ChipVis.Disabled -> { chip.visibility = View.VISIBLE; chip.isEnabled = false; chip.alpha = 0.4f }
                ChipVis.Hidden -> chip.visibility = View.GONE
                // Reserved hides the chip but keeps its layout space.
                ChipVis.Reserved -> { chip.visibility = View.INVISIBLE; chip.isEnabled = false; chip.alpha = 1f }
            }
        }
    }

}
