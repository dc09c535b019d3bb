/*
 * Delays allowed before idle handwriting is committed, stored by their millisecond value.
 */
package hk.ixbenex.voiceime.ime

enum class HandwritingCommitDelay(val millis: Long) {
    HalfSecond(500),
    OneSecond(1_000),
    OneAndHalfSeconds(1_500),
    TwoSeconds(2_000),
    ThreeSeconds(3_000),
    FiveSeconds(5_000),
}
