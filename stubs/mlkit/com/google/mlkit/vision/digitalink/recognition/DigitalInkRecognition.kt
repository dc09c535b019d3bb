/*
 * Stands in for ML Kit's digital ink recognition (com.google.mlkit.vision.digitalink.recognition),
 * with only the members the app calls. Recognition hands the strokes to Debian's zinnia
 * (packages zinnia-utils and tegaki-zinnia-simplified-chinese) and answers its best five.
 */
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.mlKitWorker
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.runTool
import java.io.Closeable
import java.io.File
import kotlin.math.roundToInt

private const val ZINNIA_MODEL = "/usr/share/tegaki/models/zinnia/handwriting-zh_CN.model"

class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {
    companion object {
        /** Every tag maps onto the one installed zinnia model. */
        @JvmStatic
        fun fromLanguageTag(tag: String): DigitalInkRecognitionModelIdentifier? =
            if (tag.isBlank()) null else DigitalInkRecognitionModelIdentifier(tag)
    }
}

class DigitalInkRecognitionModel private constructor(val modelIdentifier: DigitalInkRecognitionModelIdentifier) :
    RemoteModel(File(ZINNIA_MODEL)) {
    class Builder internal constructor(private val id: DigitalInkRecognitionModelIdentifier) {
        fun build() = DigitalInkRecognitionModel(id)
    }

    companion object {
        @JvmStatic
        fun builder(id: DigitalInkRecognitionModelIdentifier) = Builder(id)
    }
}

class DigitalInkRecognizerOptions private constructor(internal val model: DigitalInkRecognitionModel) {
    class Builder internal constructor(private val model: DigitalInkRecognitionModel) {
        fun build() = DigitalInkRecognizerOptions(model)
    }

    companion object {
        @JvmStatic
        fun builder(model: DigitalInkRecognitionModel) = Builder(model)
    }
}

object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions) = DigitalInkRecognizer(options.model)
}

class Ink private constructor(val strokes: List<Stroke>) {
    class Builder internal constructor() {
        private val strokes = mutableListOf<Stroke>()
        fun addStroke(stroke: Stroke) = apply { strokes += stroke }
        fun build() = Ink(strokes.toList())
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder internal constructor() {
            private val points = mutableListOf<Point>()
            fun addPoint(point: Point) = apply { points += point }
            fun build() = Stroke(points.toList())
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class Point private constructor(val x: Float, val y: Float, val timestamp: Long?) {
        companion object {
            @JvmStatic
            fun create(x: Float, y: Float, t: Long) = Point(x, y, t)
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class WritingArea(val width: Float, val height: Float)

class RecognitionContext private constructor(val preContext: String, val writingArea: WritingArea?) {
    class Builder internal constructor() {
        private var preContext = ""
        private var writingArea: WritingArea? = null
        fun setPreContext(text: String) = apply { preContext = text }
        fun setWritingArea(area: WritingArea) = apply { writingArea = area }
        fun build() = RecognitionContext(preContext, writingArea)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class RecognitionCandidate internal constructor(val text: String, val score: Float?)

class RecognitionResult internal constructor(val candidates: List<RecognitionCandidate>)

class DigitalInkRecognizer internal constructor(private val model: DigitalInkRecognitionModel) : Closeable {
    /**
     * Writes the ink as zinnia's S-expression, `(character (width W)(height H)(strokes ((x y)..)..))`,
     * in the writing area (or the ink's extent when there is none), and reads zinnia's
     * `<character> <score>` lines.
     */
    fun recognize(ink: Ink, context: RecognitionContext): Task<RecognitionResult> = Tasks.call(mlKitWorker) {
        val points = ink.strokes.flatMap { it.points }
        val width = context.writingArea?.width ?: points.maxOfOrNull { it.x } ?: 0f
        val height = context.writingArea?.height ?: points.maxOfOrNull { it.y } ?: 0f
        val character = ink.strokes.joinToString(
            "", "(character (width ${width.roundToInt()})(height ${height.roundToInt()})(strokes ", "))\n",
        ) { stroke -> stroke.points.joinToString("", "(", ")") { "(${it.x.roundToInt()} ${it.y.roundToInt()})" } }
        // The pre-context never reaches zinnia in this stub, while ML Kit uses it to help choose
        // candidates.
        val out = runTool(listOf("zinnia", "-m", model.file.path, "-n", "5"), character)
        RecognitionResult(
            out.lineSequence().filter { ' ' in it && !it.startsWith("Answer:") }.map {
                RecognitionCandidate(it.substringBeforeLast(' '), it.substringAfterLast(' ').toFloatOrNull())
            }.toList(),
        )
    }

    /**
     * Does nothing in this stub, unlike ML Kit, where closing releases the recognizer's resources.
     */
    override fun close() {}
}
