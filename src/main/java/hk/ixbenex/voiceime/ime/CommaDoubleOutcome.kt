/*
 * Three results a doubled comma tap can resolve to.
 */
package hk.ixbenex.voiceime.ime

enum class CommaDoubleOutcome { InsertComma, ReplaceWithPeriod, Dispatch }
