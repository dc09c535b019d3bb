/*
 * Pairs a built ML Kit ink with its recognition context.
 */
package hk.ixbenex.voiceime.handwriting

import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext
import com.google.mlkit.vision.digitalink.recognition.WritingArea
import hk.ixbenex.voiceime.ime.InkRequest

internal data class InkRecognitionInput(val ink: Ink, val context: RecognitionContext)

/*
 * Builds ML Kit ink from a request's strokes, multiplying each point's x and y by the area's width
 * and height and keeping its time, plus a context with an empty pre-context and that writing area.
 */

internal fun inkRecognitionInput(request: InkRequest, width: Float, height: Float): InkRecognitionInput {
    val nativeInk = Ink.builder().apply {
        request.strokes.forEach { stroke ->
            addStroke(Ink.Stroke.builder().apply {
                for (point in stroke.points) {
                    // A point at (0.5, 0.25) on a 300x200 area becomes (150, 50).
                    addPoint(Ink.Point.create(point.x * width, point.y * height, point.timeMs))
                }
            }.build())
        }
    }.build()
    val recognitionContext = RecognitionContext.builder()
        .setPreContext("")
        .setWritingArea(WritingArea(width, height))
        .build()
    return InkRecognitionInput(nativeInk, recognitionContext)
}
