/*
 * Stands in for ML Kit's com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

/**
 * An empty marker in this stub that TextRecognition.getClient ignores, unlike ML Kit, where these
 * options select the Chinese recognizer.
 */
class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
