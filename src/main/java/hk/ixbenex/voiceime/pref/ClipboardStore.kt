package hk.ixbenex.voiceime.pref

import java.security.MessageDigest

/** 对剪贴板文本算 SHA-256 十六进制指纹。 */
fun clipboardFingerprint(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** 剪贴板存储读写共用的锁。 */
val clipboardStorageLock = Any()
