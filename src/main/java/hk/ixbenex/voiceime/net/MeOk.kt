package hk.ixbenex.voiceime.net

/** Successful `me` result. */
data class MeOk(val active: Boolean, val remainingToday: Int, val revoked: Boolean)
