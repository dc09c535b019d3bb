/*
 * Sorts backup archive entry names by exact name or pattern and throws for anything else.
 */
package hk.ixbenex.voiceime.ime

/** 備份 ZIP 僅允許固定元資料與 content-addressed images；拒絕路徑逃逸與未知條目。 */
internal fun clipboardBackupEntry(name: String): ClipboardBackupEntry = when {
    name == "manifest.json" -> ClipboardBackupEntry.Manifest
    name == "records.json" -> ClipboardBackupEntry.Records
    // The whole name must match, so a nested path or extra segment is refused.
    Regex("""images/[a-f0-9]{64}\.[a-zA-Z0-9]+""").matches(name) -> ClipboardBackupEntry.Image
    else -> throw IllegalArgumentException("備份包含非法項目")
}
