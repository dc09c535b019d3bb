/*
 * Sizes the expanded candidate panel and packs candidates into equal-width columns.
 * expandedCandidateHeight adds leftover height (available minus keyboard and editor reserve) to
 * upperBody, capped at preferred but never below upperBody. candidateGrid fills rows left to
 * right, wrapping whenever a candidate would overflow.
 */
package hk.ixbenex.voiceime.ime

import kotlin.math.ceil

/**
 * 儘量保留完整鍵盤；確認展開需要的空間後，再以完整上側內容補足展開面板。
 */
internal fun expandedCandidateHeight(
    upperBody: Int,
    baseIme: Int,
    available: Int,
    preferred: Int,
    editorReserve: Int,
): Int = maxOf(upperBody, minOf(preferred, (available - baseIme - editorReserve).coerceAtLeast(0) + upperBody))

/**
 * 最小格寬內取最多欄；依每個候選所需寬度佔整格或連續多格。
 * 放不下的候選換到下一行開頭。
 */
internal fun candidateGrid(available: Int, minimumCell: Int, widths: List<Int>): CandidateGrid {
    // A zero or negative minimumCell counts as 1, and the result is at least one column; for
    // example, 1000 / 120 gives 8 columns of 125.
    val columns = (available / minimumCell.coerceAtLeast(1)).coerceAtLeast(1)
    val cellWidth = (available.toFloat() / columns).coerceAtLeast(1f)
    val cells = ArrayList<CandidateCell>(widths.size)
    var row = 0
    var column = 0
    widths.forEach { width ->
        val span = ceil(width / cellWidth).toInt().coerceIn(1, columns)
        if (column + span > columns) {
            row += 1
            column = 0
        }
        cells += CandidateCell(row = row, column = column, span = span)
        column += span
        // A row filled exactly wraps here, so the next candidate starts at column 0.
        if (column == columns) {
            row += 1
            column = 0
        }
    }
    return CandidateGrid(columns = columns, cells = cells)
}
