/*
 * Decides whether a recent screenshot may be offered for pasting. photoAccess turns the SDK level
 * and grants into a PhotoAccess level. isFreshScreenshot checks a candidate's URI scheme, MIME
 * type, size, pending flag and time window, then calls isScreenshotName. newestScreenshot picks
 * the latest fresh candidate. canPasteScreenshot adds the access level, the field kind and the
 * field's accepted MIME patterns.
 */
package hk.ixbenex.voiceime.ime

import java.util.Locale

/**
 * 300,000 ms, so a screenshot older than five minutes is not fresh.
 */
const val SCREENSHOT_FRESH_MS = 300000L

private val SCREENSHOT_NAMES = listOf("screenshot", "screencapture", "screencap", "截圖", "截图", "截屏", "螢幕截圖", "屏幕截图")

fun photoAccess(
    sdk: Int,
    legacy: Boolean,
    images: Boolean,
    selected: Boolean
): PhotoAccess =
    if (sdk <= 32) {
        // Up to SDK 32 only the legacy grant counts; images and selected are ignored.
        if (legacy) PhotoAccess.Full else PhotoAccess.None
    } else {
        when {
            images -> PhotoAccess.Full
            // A selected-photos grant yields Selected only from SDK 34; on SDK 33 it alone gives
            // None.
            sdk >= 34 && selected -> PhotoAccess.Selected
            else -> PhotoAccess.None
        }
    }

fun isScreenshotName(name: String, folder: String): Boolean {
    fun norm(value: String): String =
        value.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")

    val key = norm(name)
    // File names match by prefix after lowercasing and removing underscores, hyphens and spaces,
    // so "Screen_Shot-01.png" becomes "screenshot01.png" and matches.
    if (SCREENSHOT_NAMES.any { key.startsWith(it) }) return true

    return folder.replace('\\', '/').split('/').any { part ->
        val clean = norm(part)
        // Folder parts must match whole, or with a trailing "s", so "Screenshots" matches but
        // "MyScreenshots" does not.
        SCREENSHOT_NAMES.any { clean == it || clean == it + "s" }
    }
}

fun isFreshScreenshot(item: ScreenshotCandidate, nowMs: Long): Boolean =
    item.uri.startsWith("content://") &&
        item.mime.startsWith("image/") &&
        item.sizeBytes > 0L &&
        !item.pending &&
        item.addedAtMs > 0L &&
        // a timestamp up to one second ahead of nowMs still counts
        item.addedAtMs <= 1000 + nowMs &&
        item.addedAtMs >= nowMs - SCREENSHOT_FRESH_MS &&
        isScreenshotName(item.name, item.folder)

fun newestScreenshot(
    items: List<ScreenshotCandidate>,
    nowMs: Long,
    lastPastedUri: String
): ScreenshotCandidate? {
    // Ties on addedAtMs go to the larger id.
    val newest = items
        .filter { isFreshScreenshot(it, nowMs) }
        .maxWithOrNull(compareBy<ScreenshotCandidate> { it.addedAtMs }.thenBy { it.id })
    // When the newest was already pasted the result is null, not the next newest.
    return if (newest == null || newest.uri == lastPastedUri) null else newest
}

fun acceptsScreenshotMime(accepted: List<String>, mime: String): Boolean {
    val parts = mime.lowercase(Locale.ROOT).split('/')
    if (parts.size != 2 || parts[0] != "image" || parts[1].isEmpty() || parts[1] == "*") return false
    return accepted.any { pattern ->
        val p = pattern.lowercase(Locale.ROOT).split('/')
        p.size == 2 && (p[0] == "*" || p[0] == parts[0]) && (p[1] == "*" || p[1] == parts[1])
    }
}

fun canPasteScreenshot(
    item: ScreenshotCandidate,
    nowMs: Long,
    access: PhotoAccess,
    kind: FieldKind,
    accepted: List<String>,
    lastPastedUri: String
): Boolean =
    access == PhotoAccess.Full &&
        kind == FieldKind.Text &&
        item.uri != lastPastedUri &&
        isFreshScreenshot(item, nowMs) &&
        acceptsScreenshotMime(accepted, item.mime)
