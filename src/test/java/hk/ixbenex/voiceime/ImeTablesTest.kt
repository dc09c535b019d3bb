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
        assertEquals(emptyList<String>(), t.enZhDict.lookup("hot"))

        // Cangjie first+last key; characters sharing a code ordered by essay weight.
        assertEquals(listOf("的", "我"), t.suchengTable.lookup("hi"))
        assertEquals(listOf("話", "語", "言"), t.suchengTable.lookup("yr"))
        assertEquals(listOf("of"), t.suchengTable.codesFor("你"))
        assertEquals(listOf("香港", "香港人", "香港仔"), t.suchengPhrases.lookup("haeu"))
        // Place names first, then essay continuations by weight.
        assertEquals(listOf("港", "味"), t.suchengAssoc.lookup("香"))
        assertEquals(listOf("好", "們", "知道"), t.suchengAssoc.lookup("你"))
        assertEquals(listOf("仔", "島"), t.suchengAssoc.lookup("香港"))

        assertEquals("我們說這裡的頭髮，以後再見", t.converter.convert("我们说这里的头发，以后再见"))
        assertEquals(listOf("人", "入", "八", "个"), t.strokeDictionary.lookup("pn").words)
    }
}
