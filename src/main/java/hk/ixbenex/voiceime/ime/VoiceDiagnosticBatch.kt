/*
 * Turns a diagnostic batch into a JSON object string and rejects out-of-range fields by throwing
 * IllegalArgumentException.
 */
package hk.ixbenex.voiceime.ime

import kotlin.text.Regex

data class VoiceDiagnosticBatch(
    val id: String,
    val sdk: Int,
    val versionName: String,
    val versionCode: Int,
    val events: List<String>
) {
    fun json(): String {
        // Every field check runs before any string is built.
        require(diagnosticUuid.matches(id) && sdk in 26..100 &&
            versionCode in 1..100000 &&
            Regex("""\d{1,3}\.\d{1,3}\.\d{1,3}""").matches(versionName) &&
            events.size in 1..80 && events.all(::validDiagnosticLine))
        // The encoded batch may not exceed 64 KiB.
        return """{"batch_id":"$id","sdk":$sdk,"version_name":"$versionName","version_code":$versionCode,"events":[${events.joinToString(",") { "\"$it\"" }}]}"""
            .also { require(it.length <= 65_536) }
    }
}
