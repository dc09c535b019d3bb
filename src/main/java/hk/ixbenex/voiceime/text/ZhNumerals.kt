/*
 * Rewrites Chinese numeral characters in a string as Arabic digits and leaves fixed phrases
 * untouched. toArabicNumerals scans left to right. It copies protected phrases and the adverb 十分
 * as they are, and hands each maximal numeral run, with its neighbouring characters, to
 * convertRun. convertRun keeps or converts a lone 一, then uses parseMagnitude for runs with unit
 * characters and parseDigits otherwise. A null from either parser leaves the run unchanged.
 */
package hk.ixbenex.voiceime.text

/**
 * Converts spoken Chinese numerals to Arabic numerals.
 *
 * Rules:
 *  - Count/magnitude forms -> Arabic: "二十五"→"25", "一百五十"→"150", "兩萬"→"20000", "廿五"→"25".
 *  - Position-significant digit runs -> Arabic: "二零二六年三月"→"2026年3月", "四一五號"→"415號".
 *  - A lone "一" stays when followed by another CJK character or at the end of the text,
 *    unless it comes after "第" or before a measure word ("第一"→"第1", "一個"→"1個").
 *  - Fixed expressions ("一會兒", "星期一", "兩岸") pass through unchanged.
 *  - Adverb "十分" stays as text unless followed by "鐘", "成" or "之".
 */
private const val NUMERALS = "零〇一二兩三四五六七八九十百千萬億廿卅"
/**
 * Both 零 and 〇 map to 0 and 兩 maps to 2, so digit runs written with either form convert alike.
 */
private val DIGIT = mapOf(
    '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '兩' to 2, '三' to 3, '四' to 4,
    '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
)
/**
 * Only units below 萬 are here, because 萬 and 億 close a section rather than add to it.
 */
private val UNIT = mapOf('十' to 10L, '百' to 100L, '千' to 1000L)
/**
 * A character from this set right after a lone 一 makes it a count, as in 一個 to 1個.
 */
private const val MEASURE = "個隻條間張支枝把本份件次遍趟回口頭粒塊片滴場屆名位項套對雙組班群種類層幅棟座檔舖餐碗杯碟盤煲盒袋箱樽罐瓶劑舊嚿浸笪拃轆排行輪堂節課句篇章首齣集期則宗單筆票注歲元蚊毫圓磅噸米呎吋升人架頂道股款級步段截圈轉聲"

private val PROTECTED: List<String> = run {
    val base = listOf(
        // 一 idioms + 一X compounds + 兩X
        "一會兒", "一般", "一起", "一些", "一向", "一共", "一樣", "一會", "一下", "一定",
        "一生", "一世", "一邊", "一面", "一路", "一帶", "一時", "一度", "萬一",
        "兩岸", "兩邊", "兩難", "兩樣", "兩全", "兩極", "兩地", "兩者",
        // 星期/周/禮拜/週 + 一/日/天
        "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日", "星期天",
        "周一", "周二", "周三", "周四", "周五", "周六", "周日", "周天",
        "週一", "週二", "週三", "週四", "週五", "週六", "週日", "週天",
        "禮拜一", "禮拜二", "禮拜三", "禮拜四", "禮拜五", "禮拜六", "禮拜日", "禮拜天",
    )
    // Sorting longest first lets firstOrNull pick 一會兒 over its prefix 一會.
    base.sortedByDescending { it.length }
}

/** The extension form VoiceRound calls; GoogleRound calls the plain form. */
@JvmName("toArabicNumeralsOf")
fun String.toArabicNumerals(): String = toArabicNumerals(this)

fun toArabicNumerals(text: String): String {
    if (text.isEmpty()) return text
    val out = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
        // 1. protected phrase (longest match first, via sorted list)
        val prot = PROTECTED.firstOrNull { text.startsWith(it, i) }
        if (prot != null) {
            out.append(prot)
            i += prot.length
            continue
        }
        // 2. adverb 十分 passes through unchanged
        if (text.startsWith("十分", i) && text.getOrNull(i + 2) !in listOf('鐘', '成', '之')) {
            out.append("十分")
            i += 2
            continue
        }
        // 3. numeral run
        if (text[i] in NUMERALS) {
            // Extends k to the end of the run, so 二零二六 is converted as one unit.
            val j = i.let {
                var k = it
                while (k < text.length && text[k] in NUMERALS) k++
                k
            }
            val run = text.substring(i, j)
            // getOrNull yields null at either edge of the text, which shouldKeepYi treats as end
            // of text.
            out.append(convertRun(run, text.getOrNull(i - 1), text.getOrNull(j)))
            i = j
            continue
        }
        // 4. everything else passes through
        out.append(text[i])
        i++
    }
    return out.toString()
}

private fun isMeasureWord(ch: Char?): Boolean = ch != null && ch in MEASURE

private fun shouldKeepYi(prev: Char?, next: Char?): Boolean {
    if (prev == '第') return false
    if (isMeasureWord(next)) return false
    // Only the basic CJK block counts as a following word, so 一 before a Latin letter or
    // punctuation becomes 1, while 一 before 月 stays.
    return next == null || next in '\u4E00'..'\u9FFF'
}

private fun convertRun(run: String, prev: Char?, next: Char?): String {
    if (run.isEmpty()) return run
    // a lone 一 is kept as a word unless it is an ordinal (第一) or counts a measure word
    if (run == "一" && shouldKeepYi(prev, next))
        return run
    // any magnitude character makes it a count form, otherwise a digit-by-digit run
    val converted = if (run.any { it in UNIT || it == '萬' || it == '億' || it == '廿' || it == '卅' }) {
        parseMagnitude(run)
    } else parseDigits(run)
    return converted ?: run
}

private fun parseDigits(run: String): String? {
    val sb = StringBuilder(run.length)
    // Any character without a digit value makes the whole run fail.
    for (ch in run) sb.append(DIGIT[ch] ?: return null)
    return sb.toString()
}

private fun parseMagnitude(run: String): String? {
    var numericMode = false
    var total = 0L
    var section = 0L
    var current = 0L
    for (ch in run) {
        when {
            ch in DIGIT -> { current = DIGIT[ch]!!.toLong(); numericMode = true }
            ch == '十' || ch == '百' || ch == '千' -> {
                numericMode = true
                val u = UNIT[ch]!!
                // A unit with no digit before it counts as one, so 十二 becomes 1×10 plus current 2,
                // giving 12.
                section += (if (current == 0L) 1 else current) * u
                current = 0
            }
            ch == '萬' -> {
                numericMode = true
                // 萬 multiplies the whole pending section, so 一百萬 gives 100×10000; section and
                // current then reset for the lower part.
                val scale = section + current
                total += (if (scale == 0L) 1 else scale) * 10000; section = 0; current = 0
            }
            ch == '億' -> {
                numericMode = true
                // 億 multiplies everything before it, 萬 included, so 一萬億 gives 10000×10^8.
                val scale = total + section + current
                total = (if (scale == 0L) 1 else scale) * 100000000; section = 0; current = 0
            }
            // 廿 adds 20 directly, so 廿五 ends as section 20 plus current 5, giving 25.
            ch == '廿' -> { section += 20; numericMode = true; }
            ch == '卅' -> { section += 30; numericMode = true; }
            else -> return null
        }
    }
    if (!numericMode) return null
    // 零 only zeroes current, so 一百零五 sums section 100 and current 5 into 105.
    return (total + section + current).toString()
}
