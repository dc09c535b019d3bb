/*
 * Pairs a built ML Kit ink with its recognition context.
 */
package hk.ixbenex.voiceime.handwriting

import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext

internal data class InkRecognitionInput(val ink: Ink, val context: RecognitionContext)
