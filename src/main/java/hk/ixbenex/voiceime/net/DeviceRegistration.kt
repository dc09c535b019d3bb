package hk.ixbenex.voiceime.net

import hk.ixbenex.voiceime.pref.TokenStore

/**
 * Self-registers a device token (POST /v1/device/register) when none is stored,
 * so a user needs no invite code.
 *
 * Synchronized so concurrent jobs can't issue duplicate registrations.
 */
object DeviceRegistration {

    /** Return the stored token, registering first if absent. */
    @Synchronized
    fun ensure(api: VoiceImeApi, tokens: TokenStore, deviceId: String): ApiResult<String> {
        tokens.get()?.let { return ApiResult.Ok(it) }
        if (deviceId.isEmpty()) return ApiResult.Err("unauthorized")
        return when (val r = api.register(deviceId)) {
            is ApiResult.Ok -> {
                tokens.set(r.value.token)
                ApiResult.Ok(r.value.token)
            }
            is ApiResult.Err -> r
        }
    }
}
