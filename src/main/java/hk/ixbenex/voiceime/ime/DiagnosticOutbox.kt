package hk.ixbenex.voiceime.ime

class DiagnosticOutbox {
  val pending = mutableListOf<String>()
  var batch: VoiceDiagnosticBatch? = null
    private set
  var nextAt = 0L
    private set

  fun add(line: String) {
    if (!validDiagnosticLine(line)) return
    pending += line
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
      if (rows.isEmpty()) return null
      batch = VoiceDiagnosticBatch(
        id, sdk, version, code, rows,
      )
      repeat(rows.size) { pending.removeAt(0) }
    }
    nextAt = now + 60_000
    return batch
  }

  fun acknowledge(id: String) {
    if (batch?.id == id) batch = null
  }

  fun clear() {
    batch = null
    pending.clear()
    nextAt = 0L
  }

  fun removeText() {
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
      val lines = raw.lineSequence().take(170).toList()
      nextAt = lines.firstOrNull { it.startsWith("next=") }
        ?.removePrefix("next=")
        ?.toLongOrNull()
        ?.coerceAtLeast(0)
        ?: 0
      lines.filter { it.startsWith("p=") }.forEach { add(it.removePrefix("p=")) }
      val header = lines.firstOrNull { it.startsWith("batch=") }
        ?.removePrefix("batch=")
        ?.split('|')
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
