/*
 * Computes where a popup of the given pixel size goes, keeping gap pixels from the edges of a
 * bounding rectangle. popupLimits turns that rectangle into integer ranges for the popup's
 * top-left corner. selectionPopupPlacement uses these ranges to put the popup above or below an
 * anchor. selectionPopupFallback centres it above a space rectangle.
 */
package hk.ixbenex.voiceime.ime

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Non-finite edges fail, and height must be positive; allowPoint lets width be zero.
 */
private fun valid(b: PopupBounds, allowPoint: Boolean = false): Boolean =
    listOf(b.left, b.top, b.right, b.bottom).all { it.isFinite() } &&
        b.bottom > b.top &&
        if (allowPoint) b.right >= b.left else b.right > b.left

private fun popupLimits(
    screen: PopupBounds,
    width: Int,
    height: Int,
    gap: Int
): IntArray? {
    if (!valid(screen) || width <= 0 || height <= 0 || gap < 0) return null
    val minX  = ceil(screen.left.toDouble() + gap).toInt()
    // For example, with left 0, right 1080, width 300 and gap 16, x may range from 16 to 764.
    val maxX  = floor(screen.right.toDouble() - gap - width).toInt()
    val minY  = ceil(screen.top.toDouble() + gap).toInt()
    val maxY  = floor(screen.bottom.toDouble() - gap - height).toInt()
    // An empty range means the popup cannot fit with its gaps, so null.
    if (maxX < minX || maxY < minY) return null
    return intArrayOf(minX, maxX, minY, maxY)
}

// The anchor may have zero width and may share a left or right edge with the
// app bounds; it must still overlap them vertically.
fun selectionPopupPlacement(
    anchor: PopupBounds?,
    app: PopupBounds,
    width: Int,
    height: Int,
    gap: Int
): PopupPoint? {
    if (anchor == null || !valid(anchor, true)) return null
    val limits = popupLimits(app, width, height, gap) ?: return null
    if (
        anchor.right < app.left ||
        anchor.left > app.right ||
        anchor.bottom <= app.top ||
        anchor.top >= app.bottom
    ) return null
    val rawCenter = (anchor.left.toDouble() + anchor.right) / 2.0 - width / 2.0
    // Measuring from the higher of the two tops keeps the popup above the visible part of an
    // anchor that starts above the app.
    val rawAbove = max(anchor.top, app.top).toDouble() - gap - height
    val rawBelow = min(anchor.bottom, app.bottom).toDouble() + gap

    fun use(value: Int): Int? =
        value.takeIf { it in limits[2]..limits[3] }

    // Above is tried first and below second; y is never clamped here, so if neither fits the
    // result is null.
    val y = use(floor(rawAbove).toInt()) ?: use(ceil(rawBelow).toInt()) ?: return null

    return PopupPoint(
        x = floor(rawCenter).toInt().coerceIn(limits[0], limits[1]),
        y = y
    )
}

fun selectionPopupFallback(
    space: PopupBounds,
    screen: PopupBounds,
    width: Int,
    height: Int,
    gap: Int
): PopupPoint? {
    if (!valid(space)) return null
    val limits = popupLimits(screen, width, height, gap) ?: return null
    // Unlike the anchor placement, both axes are clamped, so any popup that fits gets a point.
    return PopupPoint(
        x = floor((space.left.toDouble() + space.right) / 2.0 - width / 2.0)
            .toInt()
            .coerceIn(limits[0], limits[1]),
        y = floor(space.top.toDouble() - gap - height)
            .toInt()
            .coerceIn(limits[2], limits[3])
    )
}
