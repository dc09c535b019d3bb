/*
 * Lists the four states an update indicator can show.
 */
package hk.ixbenex.voiceime.ime

enum class UpdateUi { Unknown, Current, Available, Skipped }
