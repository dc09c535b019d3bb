/*
 * Shows a floating copy button after a select-all in the focused editor, and copies the selection
 * through the input connection when it is tapped. selectAll issues the select, then selection
 * reports from onSelectionChanged, or a later re-read of the editor cursor, go through
 * refreshSelection, where decideSelectionCopy chooses to wait, show or dismiss. Once the popup is
 * up, cursor anchor updates and root layout changes move it. All state belongs to one target
 * connection, and dismiss clears it whenever that connection is no longer current, copying stops
 * being allowed or the root detaches.
 */
package hk.ixbenex.voiceime.keyboard

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputConnection
import android.widget.PopupWindow
import android.widget.Toast
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.PopupBounds
import hk.ixbenex.voiceime.ime.PopupPoint
import hk.ixbenex.voiceime.ime.SelectionCopyStatus
import hk.ixbenex.voiceime.ime.decideSelectionCopy
import hk.ixbenex.voiceime.ime.selectionPopupFallback
import hk.ixbenex.voiceime.ime.selectionPopupPlacement

/**
 * How long selectAll waits for a selection report before confirmPending re-reads the cursor and
 * gives up if the range is still unknown.
 */
private const val SELECT_CONFIRM_TIMEOUT_MS = 1500L

class FieldSelectionActions(
    host: View,
    conn: () -> InputConnection?,
    canEdit: () -> Boolean
) {
    private val root = host
    private val inputConnection = conn
    private val copyAllowed = canEdit
    private var popup: PopupWindow? = null
    private var anchor: PopupBounds? = null
    /**
     * The connection the select-all was sent to; it is non-null only while a copy flow is live and
     * is always compared by identity with the current connection.
     */
    private var target: InputConnection? = null
    /**
     * The last selection reported for an editor, kept even with no copy flow so selectAll can
     * reuse a report from the same editor.
     */
    private var observedEditor: InputConnection? = null
    private var selectedRange: Pair<Int, Int>? = null
    private var observedRange: Pair<Int, Int>? = null
    /**
     * anchorRequested limits the anchor-update request to once per flow; monitoring records
     * whether that request succeeded and gates both onCursorAnchorInfo and the stop call in
     * dismiss.
     */
    private var anchorRequested = false
    private var monitoring = false
    // Gives up on a select-all whose selection was never reported.
    private val confirmPending = Runnable {
        if (target != null && selectedRange == null) {
            refreshSelection(null)
            if (selectedRange == null) dismiss()
        }
    }

    init {
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) = dismiss()
        })
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updatePlacement()
        }
    }

    fun selectAll() {
        dismiss()
        val ic = inputConnection() ?: return
        val allowed = copyAllowed()
        // Set before the select so a selection report that arrives during selectAllInField is
        // already routed to refreshSelection.
        if (allowed) target = ic
        if (!selectAllInField(ic)) {
            dismiss()
            return
        }
        if (allowed) {
            // The observed range is passed only when it came from this same editor; otherwise null
            // leaves the decision to the cursor read.
            refreshSelection(observedRange.takeIf { observedEditor === ic })
            // refreshSelection may already have dismissed and cleared target, so the timeout is
            // armed only for a flow still waiting.
            if (target === ic && selectedRange == null) {
                root.postDelayed(confirmPending, SELECT_CONFIRM_TIMEOUT_MS)
            }
        } else {
            dismiss()
        }
    }

    fun onSelectionChanged(start: Int, end: Int) {
        observedEditor = inputConnection()
        observedRange = start to end
        refreshSelection(start to end)
    }

    private fun refreshSelection(reported: Pair<Int, Int>?) {
        val ic = target ?: return
        if (ic !== inputConnection() || !copyAllowed()) {
            dismiss()
            return
        }
        // The decision weighs whether a range was already accepted, the reported range and a fresh
        // read of the editor cursor.
        val decision = decideSelectionCopy(selectedRange != null, reported, readEditorCursor(ic))
        when (decision.status) {
            SelectionCopyStatus.Wait -> return
            SelectionCopyStatus.Dismiss -> {
                dismiss()
                return
            }
            SelectionCopyStatus.Show -> Unit
        }
        root.removeCallbacks(confirmPending)
        // A new range drops the old anchor so screen coordinates of the previous selection are not
        // reused for placement.
        if (selectedRange != decision.range) anchor = null
        selectedRange = decision.range
        observedEditor = ic
        observedRange = decision.range
        // A new popup is only shown while the root is visible and attached; otherwise an existing
        // popup is just moved.
        if (popup == null && root.isShown && root.isAttachedToWindow) {
            showCopy(ic)
        } else {
            updatePlacement()
        }
        if (!anchorRequested && popup != null) {
            anchorRequested = true
            monitoring = requestSelectionAnchorUpdates(ic)
        }
    }

    fun onCursorAnchorInfo(info: CursorAnchorInfo) {
        val range = selectedRange ?: return
        // Anchor info from another editor, or for a different range than the accepted one, is
        // ignored.
        if (!monitoring || target !== inputConnection() || !anchorMatchesSelection(info, range)) return
        anchor = selectionPopupAnchor(info)
        updatePlacement()
    }

    fun startInput(start: Int, end: Int) {
        dismiss()
        observedEditor = inputConnection()
        observedRange = start to end
    }

    fun dismiss() {
        root.removeCallbacks(confirmPending)
        // Captured before monitoring is reset, so updates are stopped only on a connection where
        // they were started.
        val ic = target.takeIf { monitoring }
        monitoring = false
        anchorRequested = false
        anchor = null
        target = null
        selectedRange = null
        // The field is cleared before the window is dismissed, so the dismiss listener's identity
        // check fails and dismiss is not re-entered.
        popup.also { popup = null }?.dismiss()
        ic?.let(::stopSelectionAnchorUpdates)
    }

    private fun showCopy(ic: InputConnection) {
        val displayDensity = root.resources.displayMetrics.density
        fun dp(value: Int) = (value * displayDensity).toInt()
        val button = selectionCopyButton(root) { copySelection(ic) }
        button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val window = PopupWindow(button, button.measuredWidth, button.measuredHeight, false)
        window.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        window.isOutsideTouchable = true
        window.setBackgroundDrawable(
            GradientDrawable().apply {
                setColor(root.context.getColor(R.color.ime_copy))
                cornerRadius = dp(24).toFloat()
            }
        )
        window.elevation = dp(12).toFloat()
        window.isAttachedInDecor = false
        window.isClippingEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.setIsLaidOutInScreen(true)
        // An outside touch closes the window; while it is still the current popup, this tears down
        // the whole flow.
        window.setOnDismissListener {
            if (popup === window) dismiss()
        }
        popup = window
        val point = position(window)
        if (point == null) dismiss() else window.showAtLocation(root, Gravity.TOP or Gravity.LEFT, point.x, point.y)
    }

    private fun position(window: PopupWindow): PopupPoint? {
        val viewport = selectionPopupViewport(root)
        fun dp(value: Int) = (value * root.resources.displayMetrics.density).toInt()
        // The visible space key marks the keyboard for the fallback placement; with neither space
        // key shown, the root view is used.
        val spaceKey = listOf(R.id.key_space_en, R.id.key_space)
            .mapNotNull { root.findViewById<View>(it) }
            .firstOrNull { it.isShown }
            ?: root
        // Placement beside the selection anchor within the app area comes first, then a spot
        // relative to the keyboard within the screen; null when neither fits.
        val placed = selectionPopupPlacement(
            anchor = anchor,
            app = viewport.app,
            width = window.width,
            height = window.height,
            gap = dp(8)
        ) ?: selectionPopupFallback(
            space = spaceKey.screenBounds(),
            screen = viewport.screen,
            width = window.width,
            height = window.height,
            gap = dp(8)
        ) ?: return null
        return popupWindowPoint(root, placed)
    }

    private fun updatePlacement() {
        val window = popup ?: return
        if (!window.isShowing || !root.isShown || target !== inputConnection()) return
        val point = position(window)
        if (point == null) {
            dismiss()
            return
        }
        // -1 keeps the window's current width and height.
        window.update(point.x, point.y, -1, -1)
    }

    private fun copySelection(ic: InputConnection) {
        // Checked before dismiss, which clears target and selectedRange.
        val valid = target === ic && inputConnection() === ic && copyAllowed()
        val range = selectedRange
        dismiss()
        if (!valid) return
        // The live cursor wins over the stored range; negative or empty selections are not copied.
        val live = readEditorCursor(ic) ?: range ?: return
        if (live.first < 0 || live.second < 0 || live.first == live.second) return
        // A thrown RuntimeException counts as a failed copy and shows the same toast.
        val copied = try {
            ic.performContextMenuAction(android.R.id.copy)
        } catch (e: RuntimeException) {
            false
        }
        if (!copied) {
            Toast.makeText(root.context, R.string.selection_copy_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
