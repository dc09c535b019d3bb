/*
 * Two results of a comma tap: insert a comma or replace it with a period.
 */
package hk.ixbenex.voiceime.ime

enum class CommaTap { InsertComma, ReplaceWithPeriod }
