/*
 * Helpers that decide which key tags can start ink and how far a touch must move.
 */
@file:JvmName("InkGestureDecisionKt")

package hk.ixbenex.voiceime.ime

fun isInkStartKey(tag: String?): Boolean = tag?.length == 1 && (tag[0] in 'a'..'z' || tag[0] in '0'..'9')

fun inkMovementThreshold(touchSlop: Float, keyWidth: Float): Float =
    maxOf(touchSlop, minOf(keyWidth * .25f, touchSlop * 1.5f))
