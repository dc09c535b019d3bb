/*
 * Turns epoch-millisecond clipboard times into ISO day keys, relative day labels and HH:mm clock
 * times. It also builds escaped contains-patterns for LIKE searches.
 */
package hk.ixbenex.voiceime.ime

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Produces the ISO day key in the given zone, which clipboardDayLabel compares as text.
 */
fun clipboardDay(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString()

fun clipboardDayLabel(day: String?, today: LocalDate = LocalDate.now()): String = when (day) {
    null -> "日期不詳"
    // Matching is by string, so day must be in ISO form to become 今日 or 昨日.
    today.toString() -> "今日"
    today.minusDays(1).toString() -> "昨日"
    else -> day
}

/**
 * A null time gives an empty string rather than a placeholder.
 */
fun clipboardTime(at: Long?): String = at?.let {
    // Uses the 24-hour clock in the system zone, ignoring any zone passed to clipboardDay.
    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}.orEmpty()

/** 轉義 LIKE 的萬用字元後包成包含搜尋。 */
internal fun clipboardSearchPattern(text: String): String =
    "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

/** 僅觀察新事件。 */
fun isNewClipboardEvent(previous: Long, event: Long): Boolean = event != previous
