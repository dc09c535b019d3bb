package hk.ixbenex.voiceime.net

/** Successful `POST /v1/invite/redeem` result. */
data class RedeemOk(val token: String, val remainingToday: Int)
