/*
 * Drives the recorder's screenshot chip: setPreview supplies the bitmap, apply recomputes
 * visibility and description from the field kind and action layout, and a click resolves the
 * ScreenshotTap slot and dispatches it through the host. The layout is read fresh on every call,
 * so a changed layout takes effect at the next apply or tap.
 */
package hk.ixbenex.voiceime.keyboard

import android.view.View
import android.widget.ImageView

import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.ChipVis
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.actionSpec
import hk.ixbenex.voiceime.ime.chipVis
import hk.ixbenex.voiceime.ime.resolveKeySlot
import hk.ixbenex.voiceime.screenshot.ScreenshotPreview

/**
 * The screenshot chip on the recorder surface — its image (bitmap),
 * visibility, and description are all decided here.
 *
 * A tap resolves the layout's `ScreenshotTap` slot; unless that is the
 * screenshot action itself, the pending draft is finished first, and the
 * resolved action is then dispatched.
 */
class ScreenshotChip(
  private val view: ImageView,
  private val host: ActionHost,
  /** The user's action layout — gates visibility and drives the tap. */
  private val layout: () -> ActionLayout,
) {
  /**
   * Null means nothing to attach, and the click handler then ignores taps.
   */
  private var preview: ScreenshotPreview? = null

  init {
    KeyHaptic.bindClick(view) {
      // A tap does nothing without a preview or while the chip is hidden, so a late click after
      // apply has hidden it is dropped.
      if (preview != null && view.visibility == View.VISIBLE) {
        val l = layout()
        val action = resolveKeySlot(l, KeySlot.ScreenshotTap)
        if (action != "screenshot") host.finishDraft()
        dispatchAction(host, l, action)
      }
    }
  }

  fun setPreview(value: ScreenshotPreview?) {
    preview = value
    // A null preview clears the image.
    view.setImageBitmap(value?.bitmap)
  }

  /**
   * Recompute the chip's visibility: it shows only with a screenshot to
   * attach, in a text field, when the layout's `ScreenshotTap` target is a
   * shown chip and the bar is not locked. The description is the target's
   * label.
   */
  fun apply(
    kind: FieldKind,
    voiceBlocked: Boolean,
    lockBar: Boolean,
  ) {
    val l = layout()
    val slot = resolveKeySlot(l, KeySlot.ScreenshotTap)
    val spec = actionSpec(l, slot)
    // lockBar is passed to chipVis and is also checked directly here, so a locked bar always hides
    // the chip.
    val shown =
      preview != null && kind == FieldKind.Text && slot != "none" && spec != null &&
        chipVis(spec, kind, voiceBlocked, lockBar) == ChipVis.Shown &&
        !lockBar
    view.visibility = if (shown) View.VISIBLE else View.GONE
    view.contentDescription = spec?.label
  }
}
