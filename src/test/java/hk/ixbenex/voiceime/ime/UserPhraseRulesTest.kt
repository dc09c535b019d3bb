package hk.ixbenex.voiceime.ime

import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import hk.ixbenex.voiceime.sucheng.formatUserPhrases
import hk.ixbenex.voiceime.sucheng.parseUserPhrases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 記住: picks collected into a draft, offered and saved as a user phrase, then suggested first. */
class UserPhraseRulesTest {
    private val official = SuchengPhrases.fromEncodedLines(listOf("ofon\t你們\t900", "ofvdaa\t你好啊\t500"))

    @Test fun picksInARowAreOfferedSavedAndThenLeadTheirCode() {
        var draft = appendRememberChar(clearRemember(), "OF", "你")
        draft = appendRememberChar(draft, "vd", "好")
        assertEquals("ofvd" to "你好", rememberEnc(draft) to rememberWord(draft))
        assertTrue(shouldOfferRemember(draft, officialHasPhrase(official, "ofvd", "你好"), alreadySaved = false))
        var saved = addUserPhrase(emptyList(), rememberEnc(draft), rememberWord(draft))
        saved = addUserPhrase(saved, "ofon", "你們")
        // Stored as enc TAB word and read back the same; bad rows are dropped.
        assertEquals(saved, parseUserPhrases(formatUserPhrases(saved) + "\nab\t你\nabc\tabc\nofvd\t你好"))
        // The saved phrase goes ahead of the official table, without repeats.
        assertEquals(listOf("你好"), userPhrasesLookup(saved, "OFV"))
        assertEquals(listOf("你們", "你門"), mergePhraseHits(listOf("你門", "你們"), userPhrasesLookup(saved, "ofo")))
        val table = SuchengTable.fromCangjieLines(listOf("你\tonf", "好\tvnd"))
        val english = EnglishDict.fromLines(emptyList())
        assertEquals(listOf("ofvd", "你好啊", "你好"), mixedSuggestions("ofvd", english, table, official))
        assertEquals(listOf("ofvd", "你好", "你好啊"), mixedSuggestions("ofvd", english, table, official, userPhrases = saved))
        // A phrase part counts its characters; the joined word keeps to 2..6.
        draft = appendRememberPhrase(draft, "ofon", "你們")
        assertEquals(4, rememberCharCount(draft))
        assertEquals(draft, appendRememberPhrase(draft, "of", "你們"))
    }

    @Test fun nothingIsOfferedForOneCharacterAShortCodeAnOfficialOrSavedWord() {
        val one = appendRememberChar(RememberDraft(), "of", "你")
        assertFalse(shouldOfferRemember(one, officialHasWord = false, alreadySaved = false))
        // Two one-letter codes make an encoding shorter than three letters.
        val short = appendRememberChar(appendRememberChar(RememberDraft(), "a", "日"), "b", "月")
        assertFalse(shouldOfferRemember(short, officialHasWord = false, alreadySaved = false))
        val pair = appendRememberChar(one, "on", "們")
        assertFalse(shouldOfferRemember(pair, officialHasPhrase(official, rememberEnc(pair), rememberWord(pair)), false))
        assertFalse(shouldOfferRemember(pair, officialHasWord = false, alreadySaved = true))
        // Non-CJK characters and three-letter codes never join the draft.
        assertEquals(one, appendRememberChar(one, "vd", "a"))
        assertEquals(one, appendRememberChar(one, "vnd", "好"))
        // The list is capped, oldest dropped; a re-save moves to the newest place.
        val capped = listOf("abc" to "甲乙", "abd" to "丙丁", "abc" to "甲乙", "abe" to "戊己")
            .fold(emptyList<UserPhrase>()) { l, (e, w) -> addUserPhrase(l, e, w, cap = 2) }
        assertEquals(listOf(UserPhrase("abc", "甲乙"), UserPhrase("abe", "戊己")), capped)
        assertEquals(capped, addUserPhrase(capped, "ab", "丙丁"))
        assertEquals(listOf(UserPhrase("abe", "戊己")), removeUserPhrase(capped, "ABC", "甲乙"))
    }
}
