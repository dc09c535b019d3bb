/*
 * Turns the editor's cursor anchor reports into rectangles for a selection popup, all in one
 * screen coordinate space. selectionPopupAnchor maps anchor data into that space,
 * selectionPopupViewport and View.screenBounds give limits in it, and popupWindowPoint converts a
 * chosen origin back for the window. Update requests and stops swallow RuntimeException, so a dead
 * connection reads as false or as a no-op.
 */
package hk.ixbenex.voiceime.keyboard

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputConnection

import hk.ixbenex.voiceime.ime.PopupBounds
import hk.ixbenex.voiceime.ime.PopupPoint

/**
 * Requests immediate and ongoing cursor/selection anchor updates, first in
 * the Android 13+ filtered form and otherwise with the plain update mask.
 */
fun requestSelectionAnchorUpdates(ic: InputConnection): Boolean {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    val filtered =
      try {
        // If the filtered request throws or is refused, control falls through to the plain
        // request.
        ic.requestCursorUpdates(
          InputConnection.CURSOR_UPDATE_IMMEDIATE or InputConnection.CURSOR_UPDATE_MONITOR,
          InputConnection.CURSOR_UPDATE_FILTER_EDITOR_BOUNDS or InputConnection.CURSOR_UPDATE_FILTER_INSERTION_MARKER,
        )
      } catch (e: RuntimeException) {
        false
      }
    if (filtered) {
      return true
    }
  }
  return try {
    ic.requestCursorUpdates(InputConnection.CURSOR_UPDATE_IMMEDIATE or InputConnection.CURSOR_UPDATE_MONITOR)
  } catch (e: RuntimeException) {
    false
  }
}

fun stopSelectionAnchorUpdates(ic: InputConnection) {
  try {
    // A zero mask asks the editor to stop sending updates; a failure is ignored.
    ic.requestCursorUpdates(0)
  } catch (e: RuntimeException) {
  }
}

/** Keep a cached anchor only when it describes the editor's current range. */
fun anchorMatchesSelection(
  info: CursorAnchorInfo,
  range: Pair<Int, Int>,
): Boolean = minOf(info.selectionStart, info.selectionEnd) == minOf(range.first, range.second) &&
  maxOf(info.selectionStart, info.selectionEnd) == maxOf(range.first, range.second)

/**
 * Maps the anchor's editor bounds (Android 13+) and its visible insertion
 * marker through the anchor matrix into popup bounds. Returns null when the
 * matrix is not finite or nothing usable is reported.
 */
fun selectionPopupAnchor(info: CursorAnchorInfo): PopupBounds? {
  val matrix = info.matrix
  val values = FloatArray(9)
  matrix.getValues(values)
  // Any NaN or infinite matrix entry rejects the whole report, because every point mapped through
  // it would be unusable.
  if (values.any { it.isInfinite() || it.isNaN() }) return null

  val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // RectF(...) copies the editor bounds because mapRect rewrites its argument in place. A null
    // editorBoundsInfo leaves bounds null.
    val editorBounds = info.editorBoundsInfo?.editorBounds?.let(::RectF)
    selectionPopupAnchorMapped(matrix, editorBounds)
  } else {
    null
  }
  var insertionMarker: PopupBounds? = null
  // The marker is a zero-width vertical line at the caret, and it is used only when the editor
  // reports it visible.
  if (info.insertionMarkerFlags and CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION != 0) {
    insertionMarker = selectionPopupAnchorMapped(
      matrix,
      RectF(
        info.insertionMarkerHorizontal,
        info.insertionMarkerTop,
        info.insertionMarkerHorizontal,
        info.insertionMarkerBottom,
      ),
    )
  }
  // With both, the editor's horizontal extent takes the marker's vertical one.
  return when {
    // Example: editor bounds mapped to (0,100)-(1080,900) and a marker mapped to
    // (300,400)-(300,450) give (0,400)-(1080,450).
    bounds != null && insertionMarker != null ->
      bounds.copy(top = insertionMarker.top, bottom = insertionMarker.bottom)
    else -> bounds ?: insertionMarker
  }
}

private fun selectionPopupAnchorMapped(
  matrix: Matrix,
  source: RectF?,
): PopupBounds? {
  val values = source ?: return null
  matrix.mapRect(values)
  if (listOf(values.left, values.top, values.right, values.bottom)
      .any { it.isInfinite() || it.isNaN() }
  ) return null
  // Zero width passes, so the caret line survives, but zero or negative height is rejected.
  if (values.right < values.left || values.bottom <= values.top) return null
  return PopupBounds(values.left, values.top, values.right, values.bottom)
}

/**
 * The screen viewport inside the system bars and cutout, and the app
 * viewport: the same bounds cut off at the top of [root].
 */
fun selectionPopupViewport(root: View): SelectionPopupViewport {
  val metrics = root.resources.displayMetrics
  // Before Android 11 the window is taken to be the full display size from displayMetrics.
  val windowBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    root.context.getSystemService(WindowManager::class.java)
      .currentWindowMetrics
      .bounds
  } else {
    Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
  }
  val insets = root.rootWindowInsets
  // Insets that ignore visibility keep the viewport steady when the bars hide. Older versions use
  // stable insets, and missing insets count as zero.
  val screen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
    val visible = insets.getInsetsIgnoringVisibility(
      WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
    )
    PopupBounds(
      left = (windowBounds.left + visible.left).toFloat(),
      top = (windowBounds.top + visible.top).toFloat(),
      right = (windowBounds.right - visible.right).toFloat(),
      bottom = (windowBounds.bottom - visible.bottom).toFloat(),
    )
  } else {
    @Suppress("DEPRECATION")
    PopupBounds(
      left = (windowBounds.left + (insets?.stableInsetLeft ?: 0)).toFloat(),
      top = (windowBounds.top + (insets?.stableInsetTop ?: 0)).toFloat(),
      right = (windowBounds.right - (insets?.stableInsetRight ?: 0)).toFloat(),
      bottom = (windowBounds.bottom - (insets?.stableInsetBottom ?: 0)).toFloat(),
    )
  }
  val keyboard = IntArray(2)
  // keyboard[1] is the root's top edge on screen; the app viewport ends there or at the screen
  // bottom, whichever is higher.
  root.getLocationOnScreen(keyboard)
  return SelectionPopupViewport(
    screen,
    screen.copy(bottom = minOf(screen.bottom, keyboard[1].toFloat())),
  )
}

/**
 * Reads the view's current on-screen position and laid-out size, so the result means something
 * only after layout.
 */
fun View.screenBounds(): PopupBounds {
  val xy = IntArray(2)
  getLocationOnScreen(xy)
  return PopupBounds(
    left = xy[0].toFloat(),
    top = xy[1].toFloat(),
    right = (xy[0] + width).toFloat(),
    bottom = (xy[1] + height).toFloat(),
  )
}

/** Convert a screen-coordinate popup origin to this floating-window view's coordinates. */
fun popupWindowPoint(root: View, point: PopupPoint): PopupPoint {
  // From Android 10 the point is used as is; earlier it is made window-relative.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return point
  // Example below Android 10: with the root at screen (0,800) and window (0,0), screen point
  // (50,900) becomes (50,100).
  val screen = IntArray(2)
  val window = IntArray(2)
  root.getLocationOnScreen(screen)
  root.getLocationInWindow(window)
  return PopupPoint(
    x = point.x - screen[0] + window[0],
    y = point.y - screen[1] + window[1],
  )
}
