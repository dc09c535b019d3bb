/*
 * Maps lowercase English words to their distinct Chinese glosses, which fromLines loads from lines
 * separated by tabs; lookup ignores case.
 */
package hk.ixbenex.voiceime.ime

class EnZhDict(private val byWord: Map<String, List<String>>) {

  fun lookup(word: String): List<String> {
    // fromLines never stores words shorter than three letters.
    if (word.length < 3) return emptyList()
    return byWord[word.lowercase()].orEmpty()
  }

  fun hasGloss(word: String, zh: String): Boolean = zh in lookup(word)

  companion object {
    val EMPTY: EnZhDict = EnZhDict(emptyMap())

    fun fromLines(lines: Iterable<String>): EnZhDict {
      val m = LinkedHashMap<String, MutableList<String>>()
      for (raw in lines) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        val parts = line.split("\t")
        // Expects word, part of speech and gloss. Extra columns are ignored, and a repeated gloss
        // keeps only its first place.
        if (parts.size < 3) continue
        val word = parts[0].lowercase()
        if (word.length < 3 || !word.all { it in 'a'..'z' }) continue
        val pos = parts[1]
        if (pos != "n" && pos != "v") continue
        val zh = parts[2]
        if (zh.isEmpty() || !isCjkToken(zh)) continue
        val bucket = m.getOrPut(word) { mutableListOf() }
        if (zh !in bucket) bucket.add(zh)
      }
      return EnZhDict(m)
    }
  }
}
