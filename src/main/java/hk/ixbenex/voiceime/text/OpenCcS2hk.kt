package hk.ixbenex.voiceime.text

import android.content.res.AssetManager

/**
 * Simplified -> Hong Kong Traditional via greedy longest-match of
 * OpenCC s2hk rules: STPhrases -> STCharacters -> HKVariants.
 */
class OpenCcS2hk(private val maps: Maps) {

    /**
     * stPhrase must stay sorted by source length, longest first. longestPhraseAt returns the first
     * hit, so any other order gives shorter matches.
     */
    data class Maps(
        // Sorted by source length desc so the first match is the longest.
        val stPhrase: List<Pair<String, String>>,
        val stChar: Map<Char, String>,
        val hkVariant: Map<Char, String>,
    )

    /** True if the text changes under S2HK, i.e. it is Simplified or mixed (not pure HK-Traditional). */
    fun containsSimplified(text: String): Boolean = convert(text) != text

    /** Same as [convert]. */
    fun maybeConvert(text: String): String = convert(text)

    /** Convert all s2hk phrase/char mappings to HK Traditional, single pass. */
    fun convert(text: String): String {
        if (text.isEmpty()) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // A phrase match takes precedence over per-character mapping of the same characters.
            val phrase = longestPhraseAt(text, i)
            if (phrase != null) {
                // HK variants are applied to the ST output, so HKVariants keys must be Traditional
                // forms.
                out.append(applyHk(phrase.second))
                i += phrase.first.length
            } else {
                // Characters without a mapping pass through unchanged.
                out.append(applyHk(maps.stChar[text[i]] ?: text[i].toString()))
                i++
            }
        }
        return out.toString()
    }

    private fun longestPhraseAt(text: String, index: Int): Pair<String, String>? {
        // This is a linear scan of every phrase at each position, so the cost is text length times
        // phrase count.
        for (pair in maps.stPhrase) {
            val src = pair.first
            // An empty source would advance i by 0 and loop forever.
            if (src.isNotEmpty() && text.startsWith(src, index)) return pair
        }
        return null
    }

    private fun applyHk(value: String): String {
        if (maps.hkVariant.isEmpty()) return value
        val sb = StringBuilder(value.length)
        for (ch in value) sb.append(maps.hkVariant[ch] ?: ch)
        return sb.toString()
    }

    companion object {
        fun load(assets: AssetManager): OpenCcS2hk {
            val sPhrases = readAssetLines(assets, "opencc/STPhrases.txt")
            val sChars = readAssetLines(assets, "opencc/STCharacters.txt")
            val hkLines = readAssetLines(assets, "opencc/HKVariants.txt")
            return fromLines(sPhrases, sChars, hkLines)
        }

        /** Build from OpenCC `src<TAB>dst` TSV lines (no file/asset access). */
        fun fromLines(
            stPhrases: List<String>,
            stChars: List<String>,
            hkVars: List<String>,
        ): OpenCcS2hk {
            // The sort is stable, so among sources of equal length the one earlier in the file
            // wins.
            val phrases = parsePairs(stPhrases).sortedByDescending { it.first.length }
            // For a duplicate source character, the later line overwrites the earlier one.
            val chars = parseCharMap(stChars)
            val hk = parseCharMap(hkVars).toMutableMap()
            // Map 裏 to 裡 unless HKVariants already provides a mapping for it.
            hk.putIfAbsent('裏', "裡")
            return OpenCcS2hk(Maps(phrases, chars, hk))
        }

        private fun readAssetLines(assets: AssetManager, path: String): List<String> =
            assets.open(path).bufferedReader(Charsets.UTF_8).useLines { it.toList() }

        private fun parsePairs(lines: List<String>): List<Pair<String, String>> {
            val out = ArrayList<Pair<String, String>>()
            for (raw in lines) parseMapping(raw)?.let { out.add(it) }
            return out
        }

        private fun parseCharMap(lines: List<String>): Map<Char, String> {
            val out = LinkedHashMap<Char, String>()
            for (raw in lines) {
                val pair = parseMapping(raw) ?: continue
                // Multi-character sources are dropped here.
                if (pair.first.length == 1) out[pair.first[0]] = pair.second
            }
            return out
        }

        /** Parses a single TSV mapping line; target may list space/tab-separated alternates, first wins. */
        private fun parseMapping(line: String): Pair<String, String>? {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return null
            val tab = trimmed.indexOf('\t')
            // This rejects lines with no tab. Leading tabs were already trimmed.
            if (tab < 1) return null
            val src = trimmed.substring(0, tab)
            val dst = trimmed.substring(tab + 1).trim()
            if (src.isEmpty() || dst.isEmpty()) return null
            // dst is non-empty after trim, so a first token always exists. For example, "发\t發 髮"
            // gives 發.
            val first = dst.split(' ', '\t').first { it.isNotEmpty() }
            return src to first
        }
    }
}
