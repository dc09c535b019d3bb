/*
 * Defines the string ids of built-in actions and size limits for user inserts, the idle bar and
 * the serialized layout. It also defines the pattern that marks user-insert ids.
 */
package hk.ixbenex.voiceime.ime

/*
  Built-in action id vocabulary, contract constants, and the ins.* prefix grammar.
*/

const val ACTION_CLIP_HISTORY = "clip_history"
const val ACTION_CURSOR_SWIPE = "cursor_swipe"
const val ACTION_EMOJI = "emoji"
const val ACTION_ENTER = "enter"
const val ACTION_LOOKUP = "lookup"
const val ACTION_MIC = "mic"
const val ACTION_NONE = "none"
const val ACTION_PASTE = "paste"
const val ACTION_PERIOD_REPLACE = "period_replace"
const val ACTION_SCREENSHOT = "screenshot"
const val ACTION_SELECT_ALL = "select_all"
const val ACTION_SETTINGS = "settings"
const val ACTION_SPACE = "space"
const val ACTION_SWITCH_IME = "switch_ime"

const val USER_INSERT_PREFIX = "ins."
const val USER_INSERT_MAX = 16
const val USER_INSERT_LABEL_MAX = 8
const val USER_INSERT_PAYLOAD_MAX = 200
const val IDLE_BAR_MAX_CHIPS = 8
const val IDLE_STATUS_MIN_DP = 72

const val ACTION_LAYOUT_VERSION = 1
const val ACTION_LAYOUT_MAX_CHARS = 8192

/**
 * For example, "ins.a1" matches. "ins.", "ins.A1" and ids with more than 16 characters after the
 * prefix do not.
 */
private val INSERT_ID = Regex("^ins\\.[a-z0-9]{1,16}$")

fun isUserInsertId(id: String): Boolean = INSERT_ID.matches(id)
