package hk.ixbenex.voiceime.ime

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stroke keys to a pattern, the bundled stroke index, and the stroke chips in the strip. */
class StrokeRulesTest {
    private val bytes = File("target/assets/stroke/index.bin").readBytes()
    private val strokes = StrokeDictionary.fromBytes(bytes)

    @Test fun strokeKeysSpellAPatternThatFindsCharacters() {
        // Default keys uiojkl = h s p n z ?.
        assertEquals("hspn", strokePattern("UIOJ"))
        assertNull(strokePattern("uia"))
        val swapped = remapStrokeKey(StrokeKeys(), Stroke.Horizontal, 'k')
        assertEquals("kiojul", swapped.letters)
        assertEquals("hz", strokePattern("ku", swapped))
        assertEquals(swapped, parseStrokeKeys(strokeKeysStored(swapped)))
        assertEquals(StrokeKeys(), parseStrokeKeys("v1:uuojkl"))
        // Exact matches lead, longer codes follow; '?' stands for any stroke.
        assertEquals(listOf("一", "不", "下", "大"), strokes.lookup("h").words.take(4))
        assertEquals("木", strokes.lookup("hs?n").words.first())
        assertEquals(emptyList<String>(), strokes.lookup("hx").words)
        // A damaged index is refused rather than read.
        val damaged = bytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(IllegalArgumentException::class.java) { StrokeDictionary.fromBytes(damaged) }
    }

    @Test fun strokeChipsJoinTheStripTaggedStaleOnesAreRefusedAndTheRestCollapses() {
        val existing = listOf(SuggestChip("uu"), SuggestChip("二"), SuggestChip("uuu"), SuggestChip("記住", remember = true))
        val pattern = strokePattern("uu")!!
        val mixed = mixedStrokeSuggestions("uu", existing, strokes.lookup(pattern).words, pattern)
        assertEquals(
            listOf(CandidateKind.Original, CandidateKind.Sucheng, CandidateKind.English, CandidateKind.Unspecified),
            mixed.take(4).map { it.kind },
        )
        // 二 is already shown, so it is not added again as a stroke chip.
        val added = mixed.drop(4)
        assertTrue(added.isNotEmpty() && added.all { it.kind == CandidateKind.Stroke && it.text != "二" })
        // Short pattern: two other chips, then two stroke chips, after the original.
        val strip = candidateStripItems(mixed)
        assertEquals(listOf("uu", "二", "uuu") + added.take(2).map { it.text }, strip.take(5).map { it.text })
        assertTrue(isCurrentStrokePick(added[0], "uu", StrokeKeys()))
        assertFalse(isCurrentStrokePick(added[0], "uuu", StrokeKeys()))
        assertFalse(isCurrentStrokePick(added[0], "uu", remapStrokeKey(StrokeKeys(), Stroke.Horizontal, 'k')))
        assertEquals(mixed.size - 1, mixed.readableStrokeCandidates { it != added[0].text }.size)
        val compact = compactMixedCandidates(mixed, availableWidth = 300, moreWidth = 60) { 100 }
        assertEquals(2 to true, compact.items.size to compact.hasMore)
        assertFalse(compactMixedCandidates(mixed, 10_000, 60) { 100 }.hasMore)
    }
}
