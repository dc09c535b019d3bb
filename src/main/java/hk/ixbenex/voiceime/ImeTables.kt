/*
 * Loads each lookup table from the app's bundled assets in a single call to load, passing every
 * loader through the local safe helper so that a throw is written to CrashLog and that slot gets
 * its empty value. Loading runs one table after another on the calling thread. The phrases table
 * is built first into a local variable and is then passed to the constructor with the others.
 */
package hk.ixbenex.voiceime

import android.content.Context
import hk.ixbenex.voiceime.ime.EnZhDict
import hk.ixbenex.voiceime.ime.EnglishDict
import hk.ixbenex.voiceime.ime.StrokeDictionary
import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import hk.ixbenex.voiceime.text.OpenCcS2hk

/**
 * Every dictionary/model table the IME needs.
 *
 * Each entry is read independently and a failure leaves its table empty, so
 * one corrupt asset cannot take down the rest of the input method.
 */
class ImeTables(
    val converter: OpenCcS2hk,
    val englishDict: EnglishDict,
    val enZhDict: EnZhDict,
    val suchengTable: SuchengTable,
    val suchengAssoc: SuchengAssoc,
    val suchengPhrases: SuchengPhrases,
    val strokeDictionary: StrokeDictionary,
) {
    companion object {
        fun load(context: Context): ImeTables {
            val assets = context.assets
            // Runs the loader; on any failure logs the crash and returns the empty table instead
            fun <T> safe(empty: T, load: () -> T): T =
                try {
                    load()
                } catch (t: Throwable) {
                    // Catching Throwable rather than Exception also covers Errors, such as running
                    // out of memory while reading a large asset.
                    CrashLog.write(context, t)
                    empty
                }
            val suchengPhrases = safe(SuchengPhrases.EMPTY) {
                // lineSequence is lazy, so the parser has to use up every line inside the use
                // block, before the reader closes.
                assets.open("sucheng/phrases.txt").bufferedReader().use { SuchengPhrases.fromEncodedLines(it.lineSequence().asIterable()) }
            }
            return ImeTables(
                converter = safe(OpenCcS2hk.fromLines(emptyList(), emptyList(), emptyList())) {
                    OpenCcS2hk.load(assets)
                },
                englishDict = safe(EnglishDict.fromLines(emptyList())) {
                    assets.open("english/words.txt").bufferedReader().use { EnglishDict.fromLines(it.readLines()) }
                },
                enZhDict = safe(EnZhDict.EMPTY) {
                    assets.open("english/en-zh.txt").bufferedReader().use { EnZhDict.fromLines(it.readLines()) }
                },
                suchengTable = safe(SuchengTable.fromCangjieLines(emptyList())) {
                    // Both readers are opened and closed in turn; if the second asset fails, the
                    // lines already read from the first are dropped and the whole table falls back
                    // to empty.
                    val freq = assets.open("sucheng/cangjie5.base.dict.yaml").bufferedReader().use { it.readLines() }
                    SuchengTable.fromCangjieLines(freq, assets.open("sucheng/essay-chars.txt").bufferedReader().use { it.readLines() })
                },
                suchengAssoc = safe(SuchengAssoc.fromLines(emptyList())) {
                    // Both files must open and parse, or the table of associations is left empty.
                    SuchengAssoc.fromLines(
                        assets.open("sucheng/hk-places.txt").bufferedReader().use { it.readLines() },
                        assets.open("sucheng/essay-assoc.txt").bufferedReader().use { it.readLines() },
                    )
                },
                suchengPhrases = suchengPhrases,
                strokeDictionary = safe(StrokeDictionary.EMPTY) {
                    // readBytes pulls the whole binary index into memory before it is parsed.
                    assets.open("stroke/index.bin").use { StrokeDictionary.fromBytes(it.readBytes()) }
                },
            )
        }
    }
}
