package hk.ixbenex.voiceime.ime

/**
 * 筆劃鍵佈局:letters 依筆劃次序列出各筆劃對應的字母,存放格式為 `v1:<letters>`。
 * pattern 永遠由字母所在位置對應的筆劃產生,字母本身可重排而不影響編碼。
 */
data class StrokeKeys(val letters: String = "uiojkl")

/*
 * Converts stroke-key layouts to and from their stored "v1:" form, and maps typed letters to
 * Stroke entries. Every function first normalizes its layout, so an invalid layout acts as the
 * default. A letter's index in the layout is the Stroke ordinal it stands for.
 */

private const val STROKE_KEYS_FORMAT = "v1:"

/**
 * A layout is valid only with one distinct lowercase a–z letter per Stroke entry, so uppercase
 * letters fail.
 */
private val validStrokeKeys = { letters: String -> letters.length == Stroke.entries.size && letters.all { it in 'a'..'z' } && letters.toSet().size == letters.length }

private val normalizedStrokeKeys = { keys: StrokeKeys -> keys.takeIf { validStrokeKeys(it.letters) } ?: StrokeKeys() }

/** 解析已存的鍵盤佈局;不識格式或違反互斥一律退回預設,不丟例外(讀取時用)。 */
fun parseStrokeKeys(raw: String?): StrokeKeys = raw?.takeIf { it.startsWith(STROKE_KEYS_FORMAT) }?.drop(STROKE_KEYS_FORMAT.length)?.takeIf(validStrokeKeys)?.let(::StrokeKeys) ?: StrokeKeys()

/** 存放形式;預設不存(回 null)。 */
fun strokeKeysStored(keys: StrokeKeys): String? = normalizedStrokeKeys(keys).takeIf { it != StrokeKeys() }?.let { "$STROKE_KEYS_FORMAT${it.letters}" }

/** 指定字母交給該筆劃,原本占該字母的筆劃改用此筆劃原先的字母。 */
fun remapStrokeKey(keys: StrokeKeys, stroke: Stroke, letter: Char): StrokeKeys {
    val current = normalizedStrokeKeys(keys)
    val incoming = letter.lowercaseChar()
    if (incoming !in 'a'..'z') return current
    val characters = current.letters.toCharArray()
    val occupiedKey = characters.indexOf(incoming)
    // The letters swap: in uiojkl, giving the letter k to stroke ordinal 0 moves u into k's old
    // slot, which yields kiojul.
    if (occupiedKey >= 0) characters[occupiedKey] = characters[stroke.ordinal]
    characters[stroke.ordinal] = incoming
    return StrokeKeys(String(characters))
}

/**
 * 目前佈局下的 pattern 筆劃碼;空字串、過長,或任一字母不在筆劃鍵上(含非字母)→ null,
 * 整串拒絕而非截斷。
 */
fun strokePattern(prefix: String, keys: StrokeKeys = StrokeKeys()): String? {
    if (prefix.isEmpty() || prefix.length > 84) return null
    val normalized = normalizedStrokeKeys(keys)
    val builder = StringBuilder(prefix.length)
    for (character in prefix) {
        val index = normalized.letters.indexOf(character.lowercaseChar())
        if (index < 0) return null
        // With the default layout, "ui" yields the code of Stroke entry 0 followed by the code of
        // entry 1.
        builder.append(Stroke.entries[index].code)
    }
    return builder.toString()
}

/** 指定鍵現在代表的筆劃符號,供按鈕顯示;不在筆劃鍵上 → null。 */
fun strokeSymbol(letter: Char, keys: StrokeKeys = StrokeKeys()): String? = normalizedStrokeKeys(keys).letters.indexOf(letter.lowercaseChar()).takeIf { it >= 0 }?.let { Stroke.entries[it].symbol }
