/*
 * Lays a handwriting candidate bar over the keyboard in the given FrameLayout. The bar fills the
 * parent and starts hidden, so the views beneath it stay usable until show makes it visible. Each
 * show call rebuilds the candidate row from scratch, and hide empties it, so nothing carries over
 * between renders.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import hk.ixbenex.voiceime.R

/**
 * Candidate bar laid over the keyboard while handwriting: a leading clear chip followed by a
 * horizontal scroller holding either candidate chips or a status line. [show] renders it,
 * [hide] restores the keyboard.
 */
class HandwritingBar(
    parent: FrameLayout,
    onClear: () -> Unit,
    // Fires true on any pointer-down over the bar and false on up/cancel.
    touchChanged: (down: Boolean) -> Unit = {},
) {
    private val context: Context = parent.context
    private val density = context.resources.displayMetrics.density
    // Clickable, so touches that miss a chip are consumed by the bar rather than reaching the
    // keyboard beneath it.
    private val root: LinearLayout = object : LinearLayout(context) {
        // Reports the touch before any child gets to handle it.
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) touchChanged(true)
            val handled = super.dispatchTouchEvent(ev)
            // Release is reported after the children have handled the up or cancel, so a chip's
            // click runs while the touch still counts as down.
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) touchChanged(false)
            return handled
        }
    }.apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(context.getColor(R.color.ime_bg))
        isClickable = true
        visibility = View.GONE
    }
    private val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    /** Text size in sp for the chips and the status line. */
    var textSp: Float = 16f

    init {
        // The clear chip sits outside the scroller, so it stays in view while candidates scroll.
        root.addView(chip(context.getString(R.string.ink_clear), onClear))
        // No scroll bar and no overscroll glow on the candidate row.
        root.addView(
            HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(row, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        parent.addView(root, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Render [texts] chips, or the [status] line with an optional action chip. */
    fun show(
        texts: List<String>,
        status: String,
        actionLabel: String? = null,
        action: (() -> Unit)? = null,
        onPick: (String) -> Unit,
    ) {
        root.visibility = View.VISIBLE
        row.removeAllViews()
        if (texts.isEmpty()) {
            // The action chip is added only when both a label and an action are given, and it
            // comes before the status text.
            if (actionLabel != null && action != null) {
                row.addView(chip(actionLabel, action))
            }
            row.addView(TextView(context).apply {
                text = status
                textSize = textSp
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(context.getColor(R.color.ime_text))
                setPadding(dp(8), 0, dp(8), 0)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            // Each chip captures its own word, so a tap passes that exact string to onPick.
            texts.forEach { word -> row.addView(chip(word) { onPick(word) }) }
        }
    }

    fun hide() {
        root.visibility = View.GONE
        row.removeAllViews()
    }

    private fun chip(label: String, action: () -> Unit) = TextView(context).apply {
        text = label
        textSize = textSp
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.ime_text))
        setBackgroundResource(R.drawable.ime_key_bg)
        setPadding(dp(10), dp(4), dp(10), dp(4))
        contentDescription = label
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { marginEnd = dp(3) }
        KeyHaptic.bindClick(this) { action() }
    }

    // Truncates toward zero, for example dp(3) at density 2.75 is 8.25, giving 8 pixels.
    private fun dp(value: Int) = (value * density).toInt()
}
