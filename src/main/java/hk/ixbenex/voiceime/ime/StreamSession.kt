/*
 * Pure functions for the streaming dictation client: building the URL, parsing server text frames,
 * and the state machine that turns events into side-effect actions. Callers feed each parsed
 * event, or a user stop or cancel, into the matching function together with the current
 * StreamState. They keep the returned state and carry out the action list in order. Once closed is
 * set, every function returns the state unchanged with no actions. FallbackHttp can only be
 * emitted while nothing has been committed, so text that was already committed is never sent
 * twice.
 */
package hk.ixbenex.voiceime.ime

/**
 * 流式听写客户端状态机：把 WebSocket 帧与上屏提交协议编成纯函数。
 * 契约核心：committedCount > 0 即不再回退 HTTP（半成品已上屏，重录会二次提交）。
 */

/** 把 engine baseUrl（http(s)://host:port）编成流式 ws URL（wss 对应 https）。 */
fun streamUrl(httpBase: String): String {
    var base = httpBase.trimEnd('/')
    base = when {
        base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
        base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
        else -> base
    }
    return "$base/v1/transcribe/stream"
}

/** 纯解析 server JSON 文本帧 → [StreamClientEvent]；未识别/缺字段 → null。
 *  轻量取 `"type"` / `"text"` / `"error"` 字段。 */
fun parseStreamJson(raw: String): StreamClientEvent? {
    // A frame with no string "type" field, or with a known type that lacks its required string
    // field, yields null. The caller then has no event to apply.
    val type = jsonStringField(raw, "type") ?: return null
    return when (type) {
        "ready" -> StreamClientEvent.Ready
        "partial" -> jsonStringField(raw, "text")?.let { StreamClientEvent.Partial(it) }
        "sentence" -> jsonStringField(raw, "text")?.let { StreamClientEvent.Sentence(it) }
        "done" -> StreamClientEvent.Done
        "error" -> jsonStringField(raw, "error")?.let { StreamClientEvent.Error(it) }
        else -> null
    }
}

/**
 * 流式状态转移：(state, event, httpFallback) → (newState, actions)。纯函数。
 *
 * [httpFallback] true（默认）= 无任何提交时失败/结束可回退 HTTP；false = 从不发 [StreamAction.FallbackHttp]，
 * Error 时清空 composing 并 Fail。
 *
 * 契约：committedCount > 0 即永不发 [StreamAction.FallbackHttp]（防重复提交）。
 */
fun onStreamEvent(
    state: StreamState,
    event: StreamClientEvent,
    httpFallback: Boolean = true,
): Pair<StreamState, List<StreamAction>> {
    // Any event after Done, Error or cancel is ignored, so late frames cannot commit or fall back
    // again.
    if (state.closed) return state to emptyList()
    return when (event) {
        // If the user released before Ready, the stop was deferred by onUserStop and is sent now.
        StreamClientEvent.Ready ->
            state.copy(ready = true) to (if (state.stopped) listOf(StreamAction.SendStop) else emptyList())

        is StreamClientEvent.Partial ->
            state.copy(composingRaw = event.text) to listOf(StreamAction.Compose(event.text))

        is StreamClientEvent.Sentence ->
            state.copy(committedCount = state.committedCount + 1, composingRaw = "") to
                listOf(StreamAction.Commit(event.text))

        // Leftover composing text is flushed as a commit. For example, with composingRaw "ab" and
        // committedCount 0, the result is Commit("ab") and CloseSocket, and no fallback happens
        // because committed becomes 1.
        StreamClientEvent.Done -> {
            val actions = mutableListOf<StreamAction>()
            var committed = state.committedCount
            if (state.composingRaw.isNotEmpty()) {
                actions += StreamAction.Commit(state.composingRaw)
                committed++
            }
            actions += StreamAction.CloseSocket
            // 仅在没有任何提交时才回退 HTTP
            if (committed == 0 && httpFallback) actions += StreamAction.FallbackHttp
            state.copy(committedCount = committed, composingRaw = "", closed = true) to actions
        }

        is StreamClientEvent.Error -> {
            // Composing text is dropped rather than committed on error, and the session closes in
            // both branches.
            val newState = state.copy(composingRaw = "", closed = true)
            if (state.committedCount == 0 && httpFallback) {
                // 丢弃 composing，回退 HTTP
                newState to listOf(StreamAction.ClearComposing, StreamAction.CloseSocket, StreamAction.FallbackHttp)
            } else {
                // This branch applies once something is committed or fallback is disabled, and it
                // reports the error instead of re-recording.
                newState to listOf(StreamAction.ClearComposing, StreamAction.Fail(event.code), StreamAction.CloseSocket)
            }
        }
    }
}

/** 用户松手 → 发 stop；尚未 Ready 则挂 stopped 标志，待 Ready 时补发。 */
fun onUserStop(state: StreamState): Pair<StreamState, List<StreamAction>> {
    if (state.closed) return state to emptyList()
    // The stopped flag is set even when not ready, so a later Ready event sends SendStop exactly
    // once.
    val s = state.copy(stopped = true)
    return if (state.ready) s to listOf(StreamAction.SendStop) else s to emptyList()
}

/** 用户取消 → 丢弃 composing、关闭 socket，不回退 HTTP。 */
fun onUserCancel(state: StreamState): Pair<StreamState, List<StreamAction>> {
    if (state.closed) return state to emptyList()
    return state.copy(composingRaw = "", closed = true) to listOf(StreamAction.ClearComposing, StreamAction.CloseSocket)
}

/** 取首个 `"key":"value"` 字符串字段（容忍冒号前后空白）；未找到/非字符串值 → null。解 \" \\ \/ \n \r \t \uXXXX。 */
private fun jsonStringField(body: String, key: String): String? {
    // Matches the quoted key literally. If the match is not followed by a colon and then a string
    // value, the search resumes one char later.
    val needle = "\"$key\""
    var idx = 0
    while (true) {
        val at = body.indexOf(needle, idx)
        if (at < 0) return null
        var i = at + needle.length
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != ':') { idx = at + 1; continue }
        // Example: in {"text":"type","type":"ready"}, the first "type" match is a value followed
        // by a comma, so it is skipped and the real key is found next.
        i++
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != '"') { idx = at + 1; continue }
        i++ // 进开引号
        val sb = StringBuilder()
        while (i < body.length) {
            val c = body[i]
            // Escape pairs are copied verbatim so an escaped quote does not end the value; they
            // are decoded afterwards by unescapeJson.
            if (c == '\\' && i + 1 < body.length) {
                sb.append(c).append(body[i + 1]); i += 2; continue
            }
            if (c == '"') return unescapeJson(sb.toString())
            sb.append(c); i++
        }
        // Reaching the end without a closing quote gives null; later occurrences of the key are
        // not tried.
        return null
    }
}

/**
 * Decodes backslash escapes from a raw value in a single left-to-right pass. An unknown escape
 * keeps the char after the backslash, and a trailing lone backslash is kept as is.
 */
private fun unescapeJson(raw: String): String {
    val out = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        if (c == '\\' && i + 1 < raw.length) {
            i++
            when (val n = raw[i]) {
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                '"' -> out.append('"')
                '\\' -> out.append('\\')
                '/' -> out.append('/')
                'u' -> {
                    if (i + 4 < raw.length) {
                        out.append(raw.substring(i + 1, i + 5).toInt(16).toChar())
                        i += 4
                    } else {
                        out.append(n)
                    }
                }
                else -> out.append(n)
            }
        } else {
            out.append(c)
        }
        i++
    }
    return out.toString()
}
