/*
 * Holds follow-up suggestions for each preceding character and builds them from two tab-separated
 * text streams. Place lines are added first, in file order, one entry per distinct text. Passage
 * lines are then grouped by stem, sorted by weight and appended after the place entries. A seen
 * set shared by both streams keeps any text from appearing twice under one stem. The decoder calls
 * lookup with the previous character to boost matching steps.
 */
package hk.ixbenex.voiceime.sucheng

/**
 * Word associations keyed by the preceding CJK character.
 */
class SuchengAssoc(private val byPrefix: Map<String, List<String>>) {

    fun lookup(stem: String): List<String> {
        // An empty stem, as at the start of a decode, has no suggestions.
        if (stem.isEmpty()) return emptyList()
        return byPrefix[stem] ?: emptyList()
    }

    companion object {
        /** Cap on a stem's list when passage entries are merged in. */
        const val SUGGEST_LIMIT = 24

        val EMPTY: SuchengAssoc = SuchengAssoc(emptyMap())

        /** Parse place then passage association streams (tab-separated), deduped; passage entries are appended by weight desc until a stem holds [SUGGEST_LIMIT]. */
        fun fromLines(
            placeLines: Iterable<String>,
            essayLines: Iterable<String> = emptyList(),
        ): SuchengAssoc {
            val byPrefix = mutableMapOf<String, MutableList<String>>()
            val seen = mutableMapOf<String, HashSet<String>>()

            // Ignores empty text and text already recorded for the stem, so entries keep
            // first-seen order.
            fun append(stem: String, textPart: String) {
                if (textPart.isEmpty()) return
                val seenForStem = seen.getOrPut(stem) { HashSet() }
                if (seenForStem.add(textPart)) byPrefix.getOrPut(stem) { mutableListOf() }.add(textPart)
            }

            for (line in placeLines) {
                val (stem, textPart) = parsePair(line) ?: continue
                append(stem, textPart)
            }

            val passage = mutableMapOf<String, MutableList<Pair<String, Int>>>()
            for (line in essayLines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                val tab = trimmed.indexOf('\t')
                // Lines with no tab, or with a tab at the start, carry no stem and are dropped.
                if (tab <= 0) continue
                val stem = trimmed.substring(0, tab)
                var textPart = trimmed.substring(tab + 1)
                var weight = 0
                val nextTab = textPart.indexOf('\t')
                // A numeric third field becomes the weight; if it is missing or not a number, the
                // weight stays 0.
                if (nextTab > 0) {
                    weight = textPart.substring(nextTab + 1).substringBefore('\t').toIntOrNull() ?: 0
                    textPart = textPart.substring(0, nextTab)
                }
                if (textPart.isEmpty()) continue
                passage.getOrPut(stem) { mutableListOf() }.add(textPart to weight)
            }
            for ((stem, entries) in passage) {
                val seenForStem = seen.getOrPut(stem) { HashSet() }
                // The sort is stable, so entries with equal weights keep their file order.
                val sorted = entries.sortedByDescending { it.second }
                val out = byPrefix.getOrPut(stem) { mutableListOf() }
                for ((textPart, _) in sorted) {
                    // The cap applies only to passage entries: place entries are never limited,
                    // and a stem already holding SUGGEST_LIMIT place entries gets no passage
                    // entries.
                    if (out.size >= SUGGEST_LIMIT) break
                    if (seenForStem.add(textPart)) out.add(textPart)
                }
            }
            return SuchengAssoc(byPrefix)
        }

        private fun parsePair(raw: String): Pair<String, String>? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return null
            val tab = trimmed.indexOf('\t')
            // Rejects lines with no stem or nothing after the tab; text after a second tab is
            // ignored.
            if (tab <= 0 || tab == trimmed.lastIndex) return null
            val stem = trimmed.substring(0, tab)
            val rest = trimmed.substring(tab + 1)
            val textPart = rest.substringBefore('\t')
            return stem to textPart
        }
    }
}
