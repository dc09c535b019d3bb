/*
 * Follows a press-to-talk voice session through its event kinds. A new id is made for each press,
 * and the id is returned only while the session is active or on its closing events.
 */
package hk.ixbenex.voiceime.ime

class VoiceDiagnosticSession(private val newId: () -> String) {
    private var pressed = false
    private var started = false
    private var segment = 0
    var id: String? = null
        private set

    fun event(kind: String): String? {
        // Because && binds tighter than ||, a HoldDown always gives a new id. A start gives a new
        // id only outside a pending press, so HoldDown followed by GoogleStart keeps one id.
        if (kind == "HoldDown" || kind in setOf("GoogleStart", "CloudStart") && (!pressed || started)) {
            id = newId()
            segment = 0
            started = false
        }
        if (kind == "HoldDown") pressed = true
        if (kind in setOf("GoogleStart", "CloudStart")) started = true
        if (kind in setOf("GoogleFinished", "GoogleCancel", "CloudFinished", "CloudCancel")) {
            pressed = false
            started = false
        }
        return id?.takeIf { pressed || started || kind in setOf(
            "HoldUp", "TouchCancel", "GoogleFinished", "GoogleCancel", "CloudFinished", "CloudCancel") }
    }

    /**
     * The segment resets to 0 with every new id, so the first call after it returns 1.
     */
    fun nextSegment() = ++segment
}
