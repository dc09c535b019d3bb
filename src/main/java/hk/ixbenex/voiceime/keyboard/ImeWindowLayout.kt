/*
 * Works out sizes for the keyboard window: the usable height below the stable top inset, bottom
 * padding that lifts a root view above the navigation bar, and the height of chrome rows from font
 * metrics. In attach, an insets listener and a layout listener share local state and both feed one
 * posted recompute. That recompute runs after layout, so it can read the view's real position on
 * screen.
 */
package hk.ixbenex.voiceime.keyboard

import android.graphics.Rect
import android.os.Build
import android.text.TextPaint
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import kotlin.math.ceil

/**
 * Sizing helpers for the keyboard window: keeps the keyboard clear of the navigation bar and
 * sizes chrome rows from their text height.
 */
object ImeWindowLayout {

    /**
     * On R and newer this uses the current window metrics bounds. Older versions fall back to the
     * full display size, anchored at 0,0.
     */
    private fun bounds(view: View) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        view.context.getSystemService(WindowManager::class.java).currentWindowMetrics.bounds
    } else {
        Rect(0, 0, view.resources.displayMetrics.widthPixels, view.resources.displayMetrics.heightPixels)
    }

    /** Window height minus the stable top inset. */
    fun availableHeight(view: View): Int {
        val screen = bounds(view).height()
        val insets = view.rootWindowInsets
        // rootWindowInsets is null before the view is attached, so nothing is subtracted then.
        val top = if (insets != null) insets.stableInsetTop else 0
        return screen - top
    }

    /**
     * Pads [root] so its bottom stays above the navigation bar. When the window is shorter than
     * 360dp above the bar, the original top and bottom padding are dropped.
     */
    fun attach(root: View) {
        val bottom = root.paddingBottom  // the original bottom padding
        val top = root.paddingTop  // the original top padding
        var reported = 0  // the latest navigation bar inset
        // This is true while a recompute is posted, so several insets or layout callbacks in one
        // frame cause only one recompute.
        var frame = false
        fun schedule() {
            if (frame) return
            frame = true
            root.post {
                frame = false
                // A view that has not been laid out or has been detached is skipped; the next
                // layout change schedules the recompute again.
                if (root.height == 0 || !root.isAttachedToWindow) return@post
                val on = IntArray(2)
                root.getLocationOnScreen(on)
                // How far the view runs below the top of the navigation bar, at most the inset itself.
                val sag = (on[1] + root.height - (bounds(root).bottom - reported)).coerceIn(0, reported)
                val floor = (360 * root.resources.displayMetrics.density).toInt()
                // Example at density 2.75: floor is 990px, and 1800 usable minus a 132px inset
                // leaves 1668, so the view is not cramped and keeps its original padding.
                val cramped = availableHeight(root) - reported < floor
                val fit = if (cramped) 0 else top
                val want = (if (cramped) 0 else bottom) + sag
                // Padding is set only when it differs, so a recompute that changes nothing does
                // not request another layout.
                if (root.paddingBottom != want || root.paddingTop != fit) {
                    root.setPadding(root.paddingLeft, fit, root.paddingRight, want)
                }
            }
        }
        root.setOnApplyWindowInsetsListener { _, insets ->
            reported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // reported holds only the bottom navigation bar inset on R and newer; older
                // versions use the bottom system window inset.
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsetBottom
            }
            schedule()
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> schedule() }
        // Asks for an insets pass right away, so reported is filled soon after attach.
        root.requestApplyInsets()
    }

    /** Sets the view's height to fit one line of [textSp] text plus 8dp, but at least 40dp. */
    fun sizeChrome(view: View, textSp: Float) {
        val metrics = view.resources.displayMetrics
        // scaledDensity makes the sp size follow the user's font scale.
        val paint = TextPaint().apply { textSize = textSp * metrics.scaledDensity }
        val fm = paint.fontMetrics
        // Example at density 2 with a 30px font span: max(80, ceil(30 + 16) = 46) gives 80, so the
        // 40dp minimum wins.
        val height = maxOf(
            ceil(40 * metrics.density).toInt(),
            ceil(fm.bottom - fm.top + 8 * metrics.density).toInt(),
        )
        if (view.layoutParams.height != height) {
            view.layoutParams = view.layoutParams.apply { this.height = height }
        }
    }

}
