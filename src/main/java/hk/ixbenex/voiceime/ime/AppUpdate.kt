/*
 * Turns an update manifest body into an AppUpdateInfo using hand-written field scanners, and
 * builds the APK download URL. It also decides whether to prompt, what the update button shows and
 * when a new check may run. parseAppUpdateJson reads fields through jsonIntField and
 * jsonStringField, and jsonStringField passes the raw string content to unescapeJson. If a
 * required field is missing or invalid, the whole manifest becomes null. The prompt and UI helpers
 * share isNewerVersion and the skipped versionCode.
 */
package hk.ixbenex.voiceime.ime

/** 上次检查成功后，再次检查的最小间隔。 */
const val UPDATE_CHECK_INTERVAL_MS = 30 * 60 * 1000L

/** 网络或解析失败后再次尝试的最小间隔。 */
const val UPDATE_FAIL_BACKOFF_MS = 10 * 60 * 1000L

/** 「有更新」角标文字。 */
const val UPDATE_HINT_LABEL = "有更新"

/** 更新说明最多保留字数。 */
const val UPDATE_NOTES_MAX = 400

/**
 * Takes the first "key": integer match anywhere in the body, allowing a minus sign; a number
 * outside Int range becomes null through toIntOrNull.
 */
private fun jsonIntField(body: String, key: String): Int? =
    Regex("\"${Regex.escape(key)}\"\\s*:\\s*(-?\\d+)")
        .find(body)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()

/** 解析 `"key": "字符串"`，不依赖 JSON 库。 */
private fun jsonStringField(body: String, key: String): String? {
    val needle = "\"$key\""
    var from = 0
    while (true) {
        // A match on the quoted key that is not followed by ':' and then '"' restarts the search
        // one character later, so the same text appearing as a value is skipped.
        val idx = body.indexOf(needle, from)
        if (idx < 0) return null
        var i = idx + needle.length
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != ':') {
            from = idx + 1
            continue
        }
        i++
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != '"') {
            from = idx + 1
            continue
        }
        i++
        val out = StringBuilder()
        while (i < body.length) {
            val c = body[i]
            // An escape pair is copied raw so that an escaped quote does not end the string;
            // unescapeJson decodes it later, and running off the end without a closing quote gives
            // null.
            if (c == '\\' && i + 1 < body.length) {
                out.append(c).append(body[i + 1])
                i += 2
                continue
            }
            if (c == '"') return unescapeJson(out.toString())
            out.append(c)
            i++
        }
        return null
    }
}

private fun unescapeJson(raw: String): String {
    val out = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        if (c == '\\' && i + 1 < raw.length) {
            val n = raw[i + 1]
            when (n) {
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                '"' -> out.append('"')
                '\\' -> out.append('\\')
                'u' -> if (i + 5 < raw.length) {
                    out.append(raw.substring(i + 2, i + 6).toInt(16).toChar())
                    i += 4
                } else out.append(n)
                else -> out.append(n)
            }
            i += 2
        } else {
            out.append(c)
            i++
        }
    }
    return out.toString()
}

/** 允许的远端 APK 文件名。 */
fun isSafeApkFile(name: String): Boolean =
    name == "voice-ime.apk" || name.matches(Regex("""^voice-ime-\d+(?:\.\d+)*\.apk$"""))

/** 解析 `{ versionCode, [versionName], apk, [notes], [apkBytes], [sha256] }`。 */
fun parseAppUpdateJson(body: String): AppUpdateInfo? {
    // A versionCode of zero or below, or an apk name rejected by isSafeApkFile, rejects the whole
    // manifest.
    val code = jsonIntField(body, "versionCode") ?: return null
    if (code <= 0) return null
    val apk = jsonStringField(body, "apk") ?: return null
    if (!isSafeApkFile(apk)) return null
    val name = jsonStringField(body, "versionName").orEmpty().trim()
    // A trimmed versionName longer than 32 characters rejects the manifest, while notes are only
    // cut to UPDATE_NOTES_MAX.
    if (name.length > 32) return null
    val notes = jsonStringField(body, "notes").orEmpty().trim().take(UPDATE_NOTES_MAX)
    // null = 字段缺省；写了字段就必须合法，非法按损坏的 manifest 处理。
    val apkBytes =
        if (Regex("""["]apkBytes["]\s*:""").containsMatchIn(body)) {
            // The allowed range is 100 bytes to 50 MiB (52,428,800). If the key is present with a
            // non-digit or out-of-range value, the whole parse returns null.
            Regex("""["]apkBytes["]\s*:\s*(\d+)""")
                .find(body)
                ?.groupValues
                ?.get(1)
                ?.toLongOrNull()
                ?.takeIf { v -> v in 100L..MAX_UPDATE_BYTES }
                ?: return null
        } else {
            null
        }
    val sha =
        if (Regex("""["]sha256["]\s*:""").containsMatchIn(body)) {
            // The check runs after lowercasing, so an uppercase digest passes; anything other than
            // 64 hex digits rejects the manifest.
            jsonStringField(body, "sha256")?.lowercase()?.takeIf { it.matches(Regex("""[a-f0-9]{64}""")) }
                ?: return null
        } else {
            null
        }
    return AppUpdateInfo(code, name, apk, notes, apkBytes, sha)
}

/** 仅 base + 远端 APK 文件名 → 绝对下载 URL；文件名不合法时返回 null。 */
fun resolveApkUrl(baseUrl: String, apkFile: String): String? =
    if (!isSafeApkFile(apkFile)) null else "${baseUrl.trimEnd('/')}/$apkFile"

/** 已跳过当前远端 versionCode 则不弹窗；更高版本仍可再次提示。 */
fun shouldPromptUpdate(currentCode: Int, remoteCode: Int, skippedCode: Int): Boolean =
    isNewerVersion(currentCode, remoteCode) && skippedCode != remoteCode

/**
 * 「更新」按钮状态：
 * - Unknown：远端信息未知
 * - Current：已是最新
 * - Skipped：有新版但用户已跳过此版
 * - Available：有可安装的新版
 */
fun decideUpdateUi(currentCode: Int, remote: AppUpdateInfo?, skippedCode: Int): UpdateUi {
    if (remote == null) return UpdateUi.Unknown
    if (!isNewerVersion(currentCode, remote.versionCode)) return UpdateUi.Current
    return if (skippedCode == remote.versionCode) UpdateUi.Skipped else UpdateUi.Available
}

/** 远端 versionCode 必须严格大于本机 versionCode 才提示更新。 */
fun isNewerVersion(currentCode: Int, remoteCode: Int): Boolean = remoteCode > currentCode

/**
 * 决定是否应发起一次更新检查，避免重复触发。
 *
 * - 从未尝试 → 放行
 * - 距上次尝试 < 5s → 拦截
 * - 距上次成功 < 30min → 拦截
 * - 距上次尝试 < 10min 且 上次失败 → 拦截
 * - 其它 → 允许
 */
fun shouldAttemptUpdateCheck(
    nowMs: Long,
    lastSuccessMs: Long,
    lastAttemptMs: Long,
    lastAttemptOk: Boolean,
): Boolean {
    // A zero timestamp counts as never, so its check is skipped. For example, a success 20 minutes
    // ago blocks the check. A failure 6 minutes ago after a success 2 hours ago is blocked by the
    // backoff, and after 12 minutes it is allowed.
    if (lastAttemptMs > 0 && nowMs - lastAttemptMs < 5 * 1000L) return false
    if (lastSuccessMs > 0 && nowMs - lastSuccessMs < UPDATE_CHECK_INTERVAL_MS) return false
    if (lastAttemptMs > 0 && !lastAttemptOk && nowMs - lastAttemptMs < UPDATE_FAIL_BACKOFF_MS) return false
    return true
}
