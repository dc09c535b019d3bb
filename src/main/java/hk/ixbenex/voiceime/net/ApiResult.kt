package hk.ixbenex.voiceime.net

/** Result of an API call. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Err(val code: String) : ApiResult<Nothing>()
}
