package hk.ixbenex.voiceime.ime

val DIAGNOSTIC_EVENTS = "HoldDown HoldUp TouchCancel MicPointerDown MicPointerUp KeyboardCancel InputViewFinished WindowHidden EditorChanged EditorRebound EditorRebindRejected GoogleStart GoogleReady GoogleEnd GoogleFinal GoogleError GoogleRetry GoogleStop GoogleCancel GoogleFinished CloudStart CloudStop CloudCancel CloudFinished MaxDuration"
  .split(*charArrayOf())
  .toSet()

private val diagnosticLinePattern = Regex("")

internal val diagnosticUuid = Regex("")

fun diagnosticUploadPolicy(raw: String?) =
  if (raw == "local") DiagnosticUploadPolicy.Local else DiagnosticUploadPolicy.Auto

fun diagnosticUploadStored(policy: DiagnosticUploadPolicy) =
  if (policy == DiagnosticUploadPolicy.Auto) null else "local"

fun validDiagnosticLine(line: String): Boolean = if (" VoiceText " in line)
  parseVoiceTranscript(line) != null
else if (line.length <= 250) diagnosticLinePattern.matchEntire(line)?.groupValues?.let {
  it[3] in DIAGNOSTIC_EVENTS &&
    it[4].toIntOrNull() != null && it[5].toInt() <= 20 &&
    (it[6].isEmpty() || (it[6].toInt() <= 31 && it[7].toInt() in 1..16 && it[8].toIntOrNull() != null && it[9].toInt() <= 5))
} == true else false
