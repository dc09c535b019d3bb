/*
 * Shows a bitmap fitted and centered in the view, then lets the user pinch to zoom between 1x and
 * 8x and drag with one finger to pan while zoomed. All geometry lives in one Matrix used as the
 * image matrix. fit() rebuilds it from scratch and resets zoom, while pinch and drag add postScale
 * and postTranslate on top. Touch handling claims the gesture from the parent on down and releases
 * it on up or cancel.
 */
package hk.ixbenex.voiceime.clipboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

internal class ZoomImageView(context: Context) : AppCompatImageView(context) {
    private val transform = Matrix()
    private val detector: ScaleGestureDetector
    /**
     * Scale relative to the fitted size, kept within 1..8 by onScale and reset to 1 by fit().
     */
    private var zoom = 1f
    /**
     * Last touch position, used to compute drag deltas between move events.
     */
    private var lastX = 0f
    private var lastY = 0f

    init {
        detector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // The total zoom is clamped, so only the remaining step is applied: at zoom 6
                    // with factor 1.5 the value 9 becomes 8, and the matrix scales by 8/6.
                    val value = (zoom * detector.scaleFactor).coerceIn(1f, 8f)
                    transform.postScale(
                        value / zoom,
                        value / zoom,
                        detector.focusX,
                        detector.focusY
                    )
                    zoom = value
                    imageMatrix = transform
                    return true
                }
            },
        )
        scaleType = ImageView.ScaleType.MATRIX
        contentDescription = "圖片預覽，雙指縮放，拖動查看"
    }

    fun show(bitmap: Bitmap) {
        setImageBitmap(bitmap)
        // Deferred to a later main-loop turn, so a drawable set before layout still gets fitted
        // once the view has a size.
        post { fit() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    /**
     * Scales the drawable to fit fully inside the view and centers it; a 400x200 image in a
     * 200x200 view gets scale 0.5, drawn 200x100 at offset (0, 50).
     */
    private fun fit() {
        val image = drawable ?: return
        if (width == 0 || height == 0) return
        val value = min(
            width.toFloat() / image.intrinsicWidth,
            height.toFloat() / image.intrinsicHeight,
        )
        transform.reset()
        transform.postScale(value, value)
        transform.postTranslate(
            (width - image.intrinsicWidth * value) / 2f,
            (height - image.intrinsicHeight * value) / 2f,
        )
        zoom = 1f
        imageMatrix = transform
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event first, so its in-progress state is current for the
        // drag check below.
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Pans only with one finger, no pinch and zoom above 1; the position is still
                // updated below so the next delta starts from here.
                if (!detector.isInProgress && event.pointerCount == 1 && zoom > 1f) {
                    transform.postTranslate(event.x - lastX, event.y - lastY)
                    imageMatrix = transform
                }
                lastX = event.x
                lastY = event.y
            }
            // When a finger of a pinch lifts, the pan goes on from the finger that stays.
            MotionEvent.ACTION_POINTER_UP -> {
                val stays = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(stays)
                lastY = event.getY(stays)
            }
            MotionEvent.ACTION_UP -> {
                performClick()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
