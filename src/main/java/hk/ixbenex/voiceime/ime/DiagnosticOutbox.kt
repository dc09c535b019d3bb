/*
 * Buffers validated diagnostic lines and hands them out as one in-flight batch at a time. add
 * keeps at most 80 pending lines, prepare moves the longest serializable prefix of them into batch
 * and spaces attempts a minute apart through nextAt, and acknowledge drops the batch once its id
 * comes back. The same batch is returned again until it is acknowledged. encode and decode carry
 * the whole state through a line-based text form that starts with "q1".
 */
package hk.ixbenex.voiceime.ime

class DiagnosticOutbox {
  /**
   * Capped at 80 lines, with the oldest dropped first.
   */
  val pending = mutableListOf<String>()
  var batch: VoiceDiagnosticBatch? = null
    private set
  var nextAt = 0L
    private set

  fun add(line: String) {
    // Lines that fail validation are dropped without notice.
    if (!validDiagnosticLine(line)) return
    pending += line
    // For example, adding an 81st line removes the one at index 0.
    while (pending.size > 80) pending.removeAt(0)
  }

  fun prepare(
    id: String,
    sdk: Int,
    version: String,
    code: Int,
    now: Long,
  ): VoiceDiagnosticBatch? {
    // Wait while the next attempt is due within the coming hour.
    if (nextAt - now in 1L..3_600_000L) return null
    // A gap that is zero, negative or over an hour passes the check above. An existing batch skips
    // this block and is sent again unchanged.
    if (batch == null) {
      if (pending.isEmpty()) return null
      // Take the longest prefix of pending lines that still serializes.
      val rows = buildList {
        for (line in pending) {
          val candidate = VoiceDiagnosticBatch(
            id, sdk, version, code, this + line,
          )
          if (runCatching { candidate.json() }.isFailure) break
          add(line)
        }
      }
      // If even the first line cannot serialize, nothing is taken and pending stays as it is.
      if (rows.isEmpty()) return null
      batch = VoiceDiagnosticBatch(
        id, sdk, version, code, rows,
      )
      // The taken rows are always the head of pending, so dropping that many from index 0 removes
      // exactly them.
      repeat(rows.size) { pending.removeAt(0) }
    }
    // For example, now=1 000 000 gives nextAt=1 060 000, so a call at 1 030 000 returns null.
    nextAt = now + 60_000
    return batch
  }

  fun acknowledge(id: String) {
    // Ids that do not match are ignored.
    if (batch?.id == id) batch = null
  }

  fun clear() {
    batch = null
    pending.clear()
    nextAt = 0L
  }

  fun removeText() {
    // A batch holding any transcript line is broken up. Its other lines are followed by pending,
    // all go back through add (so they are checked again and the newest 80 are kept), and nextAt
    // is reset so prepare can run at once.
    batch?.events?.takeIf { it.any { line -> " VoiceText " in line } }?.let {
      val survivors = it.filterNot { line -> " VoiceText " in line } + pending
      batch = null
      pending.clear()
      survivors.forEach(::add)
      nextAt = 0
    }
    pending.removeAll { " VoiceText " in it }
  }

  fun encode() = buildString {
    append("q1\nnext=$nextAt\n")
    batch?.let {
      append("batch=${it.id}|${it.sdk}|${it.versionName}|${it.versionCode}\n")
      it.events.forEach { line -> append("e=$line\n") }
    }
    pending.forEach { line -> append("p=$line\n") }
  }

  companion object {
    fun decode(raw: String) = DiagnosticOutbox().apply {
      if (!raw.startsWith("q1\n")) return@apply
      // At most 170 lines are read.
      val lines = raw.lineSequence().take(170).toList()
      nextAt = lines.firstOrNull { it.startsWith("next=") }
        ?.removePrefix("next=")
        ?.toLongOrNull()
        ?.coerceAtLeast(0)
        ?: 0
      // Pending lines pass through add, so they are checked again and capped.
      lines.filter { it.startsWith("p=") }.forEach { add(it.removePrefix("p=")) }
      val header = lines.firstOrNull { it.startsWith("batch=") }
        ?.removePrefix("batch=")
        ?.split('|')
      // The header needs exactly four fields. A non-integer sdk or code, or a failing json(),
      // leaves batch null. Event lines are not checked by add here.
      if (header != null && header.size == 4)
        runCatching {
          val events = lines.filter { it.startsWith("e=") }.map { it.removePrefix("e=") }
          val value = VoiceDiagnosticBatch(
            header[0], header[1].toInt(), header[2], header[3].toInt(), events,
          )
          value.json()
          batch = value
        }
    }
  }
}

val DIAGNOSTIC_EVENTS = "HoldDown HoldUp TouchCancel MicPointerDown MicPointerUp KeyboardCancel InputViewFinished WindowHidden EditorChanged EditorRebound EditorRebindRejected GoogleStart GoogleReady GoogleEnd GoogleFinal GoogleError GoogleRetry GoogleStop GoogleCancel GoogleFinished CloudStart CloudStop CloudCancel CloudFinished MaxDuration"
  .split(' ')
  .toSet()

private val diagnosticLinePattern = Regex(
  """(\d{1,13}) v(\d{1,3}\.\d{1,3}\.\d{1,3}) ([A-Za-z]{1,32}) code=(-?\d{1,10}) attempt=(\d{1,2})""" +
    """(?: p=(\d{1,2}) n=(\d{1,2}) flags=(-?\d{1,10}) tool=(\d) ms=\d{1,9} inside=[01])?(?: s=[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})?""",
)

internal val diagnosticUuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

/**
 * Any value other than "local", including null, means Auto.
 */
fun diagnosticUploadPolicy(raw: String?) =
  if (raw == "local") DiagnosticUploadPolicy.Local else DiagnosticUploadPolicy.Auto

fun diagnosticUploadStored(policy: DiagnosticUploadPolicy) =
  if (policy == DiagnosticUploadPolicy.Auto) null else "local"

/** Transcript collection is opt-in: only a stored "on" enables it. */
fun diagnosticTextEnabled(raw: String?) = raw == "on"

fun diagnosticTextStored(enabled: Boolean) = if (enabled) "on" else null

/**
 * Transcript lines are judged only by parseVoiceTranscript, with no length limit. Other lines must
 * be 250 characters or fewer and must match the pattern with a known event and attempt ≤20. When
 * the pointer part is present, p ≤31, n is 1–16 and tool ≤5. A code that overflows Int, such as
 * 9999999999, fails toIntOrNull.
 */
fun validDiagnosticLine(line: String): Boolean = if (" VoiceText " in line)
  parseVoiceTranscript(line) != null
else if (line.length <= 250) diagnosticLinePattern.matchEntire(line)?.groupValues?.let {
  it[3] in DIAGNOSTIC_EVENTS &&
    it[4].toIntOrNull() != null && it[5].toInt() <= 20 &&
    (it[6].isEmpty() || (it[6].toInt() <= 31 && it[7].toInt() in 1..16 && it[8].toIntOrNull() != null && it[9].toInt() <= 5))
} == true else false
