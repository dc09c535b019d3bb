package hk.ixbenex.voiceime.ime

val DIAGNOSTIC_EVENTS = "HoldDown HoldUp TouchCancel MicPointerDown MicPointerUp KeyboardCancel InputViewFinished WindowHidden EditorChanged EditorRebound EditorRebindRejected GoogleStart GoogleReady GoogleEnd GoogleFinal GoogleError GoogleRetry GoogleStop GoogleCancel GoogleFinished CloudStart CloudStop CloudCancel CloudFinished MaxDuration"
  .split(' ')
  .toSet()

private val diagnosticLinePattern = Regex(
  """(\d{1,13}) v(\d{1,3}\.\d{1,3}\.\d{1,3}) ([A-Za-z]{1,32}) code=(-?\d{1,10}) attempt=(\d{1,2})""" +
    """(?: p=(\d{1,2}) n=(\d{1,2}) flags=(-?\d{1,10}) tool=(\d) ms=\d{1,9} inside=[01])?(?: s=[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})?""",
)

internal val diagnosticUuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

fun diagnosticUploadPolicy(raw: String?) =
  if (raw == "local") DiagnosticUploadPolicy.Local else DiagnosticUploadPolicy.Auto

fun diagnosticUploadStored(policy: DiagnosticUploadPolicy) =
  if (policy == DiagnosticUploadPolicy.Auto) null else "local"

/** Transcript collection is opt-in: only a stored "on" enables it. */
fun diagnosticTextEnabled(raw: String?) = raw == "on"

fun diagnosticTextStored(enabled: Boolean) = if (enabled) "on" else null

fun validDiagnosticLine(line: String): Boolean = if (" VoiceText " in line)
  parseVoiceTranscript(line) != null
else if (line.length <= 250) diagnosticLinePattern.matchEntire(line)?.groupValues?.let {
  it[3] in DIAGNOSTIC_EVENTS &&
    it[4].toIntOrNull() != null && it[5].toInt() <= 20 &&
    (it[6].isEmpty() || (it[6].toInt() <= 31 && it[7].toInt() in 1..16 && it[8].toIntOrNull() != null && it[9].toInt() <= 5))
} == true else false
