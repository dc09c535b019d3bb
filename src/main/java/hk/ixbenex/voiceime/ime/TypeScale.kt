/*
 * Four text-size levels that set the font sizes of keys and chips.
 */
package hk.ixbenex.voiceime.ime

/** 排版尺寸四檔。 */
enum class TypeScale {
    Small,
    Default,
    Large,
    Extra
}

/*
 * Maps TypeScale to and from stored strings, and to sp font sizes for letter keys and suggestion
 * chips. Storing always writes a constant, even for Default, and parsing any unmatched value
 * yields Default.
 */

const val TYPE_SCALE_SMALL = "small"

const val TYPE_SCALE_DEFAULT = "default"

const val TYPE_SCALE_LARGE = "large"

const val TYPE_SCALE_EXTRA = "extra"

/** 無紀錄或不識的值 → Default。 */
fun parseTypeScale(stored: String?): TypeScale = when (stored) {
    TYPE_SCALE_SMALL -> TypeScale.Small
    TYPE_SCALE_LARGE -> TypeScale.Large
    TYPE_SCALE_EXTRA -> TypeScale.Extra
    else -> TypeScale.Default
}

fun typeScaleStored(scale: TypeScale): String = when (scale) {
    TypeScale.Small -> TYPE_SCALE_SMALL
    TypeScale.Default -> TYPE_SCALE_DEFAULT
    TypeScale.Large -> TYPE_SCALE_LARGE
    TypeScale.Extra -> TYPE_SCALE_EXTRA
}

/** 字鍵字號(sp)。 */
fun letterKeySp(scale: TypeScale): Float = when (scale) {
    TypeScale.Small -> 15f
    TypeScale.Default -> 16f
    TypeScale.Large -> 18f
    TypeScale.Extra -> 20f
}

/** 候選字(chip)字號(sp)。 */
fun suggestChipSp(scale: TypeScale): Float = when (scale) {
    // Chips are one sp smaller than letter keys only at Small; at the other levels the two sizes
    // match.
    TypeScale.Small -> 14f
    TypeScale.Default -> 16f
    TypeScale.Large -> 18f
    TypeScale.Extra -> 20f
}
