/*
 * Loads ImeTables once from the bundled assets and checks each table against known entries:
 * English prefix suggestions, English-to-Chinese glosses, Sucheng characters, phrases and reverse
 * codes, follow-on associations, simplified-to-traditional conversion and the stroke dictionary.
 */
package hk.ixbenex.voiceime

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImeTablesTest {
    @Test fun loadsEveryTableFromTheBundledAssets() {
        val t = ImeTables.load(RuntimeEnvironment.getApplication())

        assertEquals(listOf("he", "her", "here", "help", "hello"), t.englishDict.suggestions("he"))
        // Only n and v glosses are kept; a repeated gloss once.
        assertEquals(listOf("幫助", "幫忙"), t.enZhDict.lookup("help"))
        assertEquals(listOf("工作"), t.enZhDict.lookup("work"))
        // A word with no kept gloss gives an empty list, not null.
        assertEquals(emptyList<String>(), t.enZhDict.lookup("hot"))

        // Cangjie first+last key; characters sharing a code ordered by essay weight.
        assertEquals(listOf("的", "我", "等"), t.suchengTable.lookup("hi").take(3))
        assertEquals(listOf("食", "依", "餵"), t.suchengTable.lookup("ov").take(3))
        // codesFor is the reverse lookup: from a character back to its Sucheng codes.
        assertEquals(listOf("of"), t.suchengTable.codesFor("你"))
        assertEquals(listOf("香港", "香港人", "香港電影"), t.suchengPhrases.lookup("haeu").take(3))
        assertEquals(listOf("飲茶"), t.suchengPhrases.lookup("ootd"))
        // Place names first, then essay continuations by weight.
        assertEquals(listOf("港", "水", "蕉"), t.suchengAssoc.lookup("香").take(3))
        assertEquals(listOf("仔", "島"), t.suchengAssoc.lookup("香港"))

        // The converter maps the whole string and leaves the punctuation as it is.
        assertEquals("我們説這裡的頭髮，以後再見", t.converter.convert("我们说这里的头发，以后再见"))
        assertEquals(listOf("人", "入", "分", "全"), t.strokeDictionary.lookup("pn").words.take(4))
        // A longer stroke code narrows the result; with the nine-letter code the first word is 食.
        assertEquals(listOf("食"), t.strokeDictionary.lookup("pnhzhhzpn").words.take(1))
    }
}
