package hk.ixbenex.voiceime.ime

import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import hk.ixbenex.voiceime.sucheng.bumpUserFreq
import hk.ixbenex.voiceime.sucheng.formatUserFreq
import hk.ixbenex.voiceime.sucheng.parseUserFreq
import hk.ixbenex.voiceime.sucheng.userFreqKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sucheng codes, lian-da, follow-ups, frequency learning and the English rows beside them. */
class SuchengRulesTest {
    // Sucheng code = first + last Cangjie letter: 你 of, 佛 on, 們 on, 他 od, 好 vd.
    private val table = SuchengTable.fromCangjieLines(
        listOf("---", "你\tonf", "佛\tolln", "們\toan", "他\topd", "好\tvnd", "好\tvnd"),
        listOf("們\t100", "佛\t10"),
    )
    private val phrases = SuchengPhrases.fromEncodedLines(listOf("odon\t他們\t800", "odonxx\t他們的\t900"))
    private val assoc = SuchengAssoc.fromLines(listOf("好\t處"), listOf("好\t耐\t5", "好\t似\t9"))
    private val dict = EnglishDict.fromLines(listOf("help", "hello", "Help", "helmet", "the"))
    private val enZh = EnZhDict.fromLines(listOf("help\tv\t幫助", "help\tadj\t有用", "help\tn\tfoo"))

    private fun rows(prefix: String, freq: Map<String, Int> = emptyMap()) =
        mixedSuggestions(prefix, dict, table, phrases, freq, emptyList(), assoc, enZh)

    @Test fun shortCodesListCharactersByEssayWeightThenByWhatTheUserPicks() {
        assertEquals(listOf("們", "佛"), table.lookup("ON"))
        assertEquals(listOf("on", "們", "佛"), rows("on"))
        // Picking 佛 under "on" is learned and moves it ahead.
        assertTrue(shouldLearnSuchengPick("on", "佛", enZh))
        assertFalse(shouldLearnSuchengPick("on", "on", enZh))
        var freq = bumpUserFreq(emptyMap(), "on", "佛")
        assertEquals(listOf("on", "佛", "們"), rows("on", freq))
        assertEquals(listOf(false, true, false), markLearnedSucheng("on", rows("on", freq), freq).map { it.learned })
        // Stored counts come back as written; the lowest count is evicted past the cap, never the bumped one.
        freq = bumpUserFreq(freq, "on", "佛")
        assertEquals(freq, parseUserFreq(formatUserFreq(freq) + "\nbad line\nab\t字\t0\nAB\t字\tx"))
        assertEquals(setOf(userFreqKey("on", "佛"), userFreqKey("od", "他")), bumpUserFreq(freq + (userFreqKey("of", "你") to 1), "od", "他", cap = 2).keys)
    }

    @Test fun longRunsGivePhrasesThenLianDaDecodesAndDictionaryWordsOnlyWithoutPhrases() {
        // No stored phrase: the run is decoded character by character, then English words follow.
        assertEquals(listOf("ofvd", "你好"), rows("ofvd"))
        // Phrases whose code starts with the run, heaviest first; a phrase hit ends the row before
        // dictionary words.
        assertEquals(listOf("odon", "他們的", "他們"), rows("odon").take(3))
        assertTrue(rows("odon").drop(1).all { isCjkToken(it) })
        // With an en→zh gloss the gloss leads and lian-da is skipped.
        assertEquals(listOf("help", "幫助"), rows("help"))
        assertEquals(listOf("Hel", "help", "hello", "helmet"), rows("Hel"))
        assertEquals(EMAIL_SUGGESTIONS, rows("@"))
        assertEquals(emptyList<String>(), rows("a1"))
    }

    @Test fun pickedWordsShowLearnedFollowsFirstThenTheAssociationTable() {
        val freq = bumpUserFreq(bumpUserFreq(bumpUserFreq(emptyMap(), "你好", "嗎"), "你好", "呀"), "你好", "嗎")
        assertEquals(listOf("嗎", "呀"), lookupLianDaFollows(freq, "你好"))
        val (draft, items) = afterLianDaSuggestions("你好", assoc, freq)
        assertEquals(listOf("嗎", "呀", "處", "似", "耐"), items)
        assertTrue(assocActive(draft))
        // The next pick continues the association from the picked word's tail.
        val (_, actions, next) = decideAssocPick(draft, "處", assoc, freq)
        assertEquals(listOf(EnglishAction.Commit("處")), actions)
        assertEquals(emptyList<String>(), next)
        // Nothing learned and nothing in the table: no chips and no open association.
        assertEquals(AssocDraft() to emptyList<String>(), afterLianDaSuggestions("他", assoc, freq))
        assertEquals(emptyList<String>(), lookupLianDaFollows(freq, ""))
        assertTrue(shouldLearnLianDaFollow("你好", "嗎"))
        assertFalse(shouldLearnLianDaFollow("", "嗎"))
        assertFalse(shouldLearnLianDaFollow("你好", "ok"))
        assertFalse(isLianDaFollowToken("一二三四五六七"))
    }

    @Test fun englishDraftComposesThenAPickReplacesItAndTheEchoOnlyFinishes() {
        val (draft, typed) = decideEnglishLetter(EnglishDraft("he"), "l")
        assertEquals(listOf(EnglishAction.SetComposing("hel")), typed)
        assertEquals(EnglishDraft() to listOf(EnglishAction.Commit("hello")), decideEnglishPick(draft, "hello"))
        assertEquals(EnglishDraft() to listOf(EnglishAction.FinishComposing), decideEnglishPick(draft, "hel"))
        assertEquals(EnglishDraft() to listOf(EnglishAction.Commit("")), decideEnglishBackspace(EnglishDraft("h")))
        assertEquals(listOf(EnglishAction.FinishComposing, EnglishAction.SetComposing("@")), decideEnglishTrigger(draft, "@").second)
        assertEquals(listOf(EnglishAction.FinishComposing, EnglishAction.Commit(" ")), decideEnglishSpace(draft).second)
    }
}
