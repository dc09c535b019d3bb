/*
 * Checks the update rules from the announcement manifest to the downloaded archive.
 * parseAppUpdateJson turns manifest text into an AppUpdateInfo or null, and resolveApkUrl builds
 * the archive's address. updateDownloadProblem and AppUpdateDownload.download judge the fetched
 * bytes, and updatePackageProblem judges the archive against the installed package. Each checker
 * returns null on a pass and otherwise a short key naming the failed check.
 */
package hk.ixbenex.voiceime

import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.UpdatePackageIdentity
import hk.ixbenex.voiceime.ime.parseAppUpdateJson
import hk.ixbenex.voiceime.ime.resolveApkUrl
import hk.ixbenex.voiceime.ime.shouldAttemptUpdateCheck
import hk.ixbenex.voiceime.ime.shouldPromptUpdate
import hk.ixbenex.voiceime.ime.updateDownloadProblem
import hk.ixbenex.voiceime.ime.updatePackageProblem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.gateway.VoiceGateway
import java.io.File

class UpdateRulesTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * 64 lowercase hex characters, the length of a hex SHA-256 digest; the manifest case feeds it
     * uppercased and expects this form back.
     */
    private val sha = "ab".repeat(32)
    /**
     * The announcement every case compares against: version code 102, an archive of exactly 1000
     * bytes and the digest above.
     */
    private val info = AppUpdateInfo(102, "0.4.72", "voice-ime-0.4.72.apk", "", apkBytes = 1000, sha256 = sha)

    @Test fun manifestNeedsASafeApkNameAndValidOptionalFields() {
        // The version name is trimmed and the digest lowercased, so the parsed value equals info
        // once its notes are added.
        assertEquals(info.copy(notes = "修正"), parseAppUpdateJson(
            """{"versionCode":102,"versionName":" 0.4.72 ","apk":"voice-ime-0.4.72.apk","notes":"修正","apkBytes":1000,"sha256":"${sha.uppercase()}"}""",
        ))
        // Each of these manifests is refused whole: an archive name with a parent-directory part,
        // version code 0, an announced size of 99 bytes, and a digest that is not 64 hex
        // characters.
        assertNull(parseAppUpdateJson("""{"versionCode":102,"apk":"../voice-ime.apk"}"""))
        assertNull(parseAppUpdateJson("""{"versionCode":0,"apk":"voice-ime.apk"}"""))
        assertNull(parseAppUpdateJson("""{"versionCode":102,"apk":"voice-ime.apk","apkBytes":99}"""))
        assertNull(parseAppUpdateJson("""{"versionCode":102,"apk":"voice-ime.apk","sha256":"abc"}"""))
        // other.apk resolves to nothing, while voice-ime.apk is appended to the base address.
        assertNull(resolveApkUrl("http://127.0.0.1:1/", "other.apk"))
        assertEquals("http://127.0.0.1:1/voice-ime.apk", resolveApkUrl("http://127.0.0.1:1/", "voice-ime.apk"))
    }

    @Test fun archiveMustBeTheAnnouncedNewerVersionOfThisAppWithItsSigners() {
        val installed = UpdatePackageIdentity("hk.ixbenex.voiceime", 101, setOf("s"))
        // Argument order is installed identity, archive identity, announcement; the installed app
        // is at 101 with the signer set {s}.
        fun problem(archive: UpdatePackageIdentity?, from: UpdatePackageIdentity = installed) =
            updatePackageProblem(from, archive, info)
        val good = installed.copy(version = 102)
        assertNull(problem(good))
        assertEquals("archive", problem(null))
        assertEquals("package", problem(good.copy(name = "hk.other")))
        // The archive must carry exactly the announced code: 103 fails although it is newer, and
        // 102 fails once 102 is already installed.
        assertEquals("version", problem(good.copy(version = 103)))
        assertEquals("version", problem(good, from = installed.copy(version = 102)))
        assertEquals("signature", problem(good.copy(signers = setOf("t"))))
        // Two empty signer sets count as a mismatch, so an unsigned archive cannot pass by
        // matching an unsigned install.
        assertEquals("signature", problem(good.copy(signers = emptySet()), from = installed.copy(signers = emptySet())))
    }

    @Test fun downloadMustMatchItsLengthAndChecksum() {
        // The first count is held against the announced 1000 bytes, and the second, unless -1,
        // against the first; the uppercased digest still passes.
        assertNull(updateDownloadProblem(1000, 1000, info, sha.uppercase()))
        // With no announced size or digest, 99 bytes is still refused as size.
        assertEquals("size", updateDownloadProblem(99, -1, info.copy(apkBytes = null, sha256 = null), ""))
        assertEquals("length", updateDownloadProblem(1000, 999, info, sha))
        assertEquals("length", updateDownloadProblem(999, -1, info, sha))
        assertEquals("checksum", updateDownloadProblem(1000, -1, info, "cd".repeat(32)))

        // Through the stand-in: a file that fails its check never replaces the target.
        val apk = File(folder.root, info.apkFile).apply { writeBytes(ByteArray(1000) { 1 }) }
        val gateway = VoiceGateway(folder.root)
        try {
            val base = gateway.start()
            val target = File(folder.newFolder("updates"), info.apkFile)
            fun download(i: AppUpdateInfo) = AppUpdateDownload.download(resolveApkUrl(base, i.apkFile)!!, target, i, "test") {}
            assertEquals("checksum", download(info))
            assertEquals("download", download(info.copy(apkFile = "voice-ime.apk")))
            // After both failures the updates folder is empty, so no rejected or partial file
            // stays beside the target.
            assertEquals(emptyList<String>(), target.parentFile!!.list()!!.toList())
            // With no digest only the length is checked, and the 1000 served bytes reach the
            // target unchanged.
            assertNull(download(info.copy(sha256 = null)))
            assertTrue(target.readBytes().contentEquals(apk.readBytes()))
        } finally {
            gateway.close()
        }
    }

    @Test fun checksAreThrottledAndASkippedVersionIsNotOffered() {
        val min = 60_000L
        // Arguments are now, two earlier times in milliseconds and a flag. With the flag true, 20
        // minutes after the second time is refused and 40 minutes is allowed.
        assertTrue(shouldAttemptUpdateCheck(100 * min, 0, 0, true))
        // With the flag false the third time decides: 4 seconds or 5 minutes before now refuses,
        // 11 minutes allows.
        assertFalse(shouldAttemptUpdateCheck(100 * min, 0, 100 * min - 4_000, false))
        assertFalse(shouldAttemptUpdateCheck(100 * min, 80 * min, 80 * min, true))
        assertTrue(shouldAttemptUpdateCheck(100 * min, 60 * min, 60 * min, true))
        assertFalse(shouldAttemptUpdateCheck(100 * min, 0, 95 * min, false))
        assertTrue(shouldAttemptUpdateCheck(100 * min, 0, 89 * min, false))
        // Arguments are installed, offered and skipped codes, with 0 for none skipped: a skipped
        // 102 is not offered again, but a newer 103 is.
        assertTrue(shouldPromptUpdate(101, 102, 0))
        assertFalse(shouldPromptUpdate(101, 102, 102))
        assertTrue(shouldPromptUpdate(101, 103, 102))
        assertFalse(shouldPromptUpdate(101, 101, 0))
    }
}
