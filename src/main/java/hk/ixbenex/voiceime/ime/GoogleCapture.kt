/*
 * Immutable capture state: current phase plus latest trimmed partial text.
 */
package hk.ixbenex.voiceime.ime

data class GoogleCapture(val phase: GoogleCapturePhase = GoogleCapturePhase.Idle, val partial: String = "")
