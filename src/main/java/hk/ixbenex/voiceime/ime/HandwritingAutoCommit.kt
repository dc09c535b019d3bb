/*
 * Reads and writes the auto-commit setting as "mode:millis", e.g. "auto:1500"; malformed text
 * falls back to defaults, and defaults are stored as null.
 */
package hk.ixbenex.voiceime.ime

internal fun parseHandwritingAutoCommit(raw: String?): HandwritingAutoCommitSettings {
    if (raw == null) return HandwritingAutoCommitSettings()
    val parts = raw.split(':')
    if (parts.size != 2 || parts[0] !in listOf("auto", "manual")) {
        return HandwritingAutoCommitSettings()
    }
    // The delay must equal an entry's millis text exactly, so "1500" matches but "1500.0" does
    // not.
    val delay = HandwritingCommitDelay.entries
        .firstOrNull { it.millis.toString() == parts[1] }
        ?: return HandwritingAutoCommitSettings()
    return HandwritingAutoCommitSettings(parts[0] == "auto", delay)
}

internal fun handwritingAutoCommitStored(settings: HandwritingAutoCommitSettings): String? =
    if (settings == HandwritingAutoCommitSettings()) null else {
        "${if (settings.enabled) "auto" else "manual"}:${settings.delay.millis}"
    }
