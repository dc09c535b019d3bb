/*
 * Checks the diagnostics text format end to end. validDiagnosticLine accepts the lines the app
 * writes and rejects an unknown event, an out-of-range field or a bad session. Transcript lines
 * escape any text, shorten long text and parse back to the same values. DiagnosticOutbox keeps one
 * in-flight batch plus later pending lines through encode and decode, and sends that batch again
 * until acknowledge clears it.
 */
package hk.ixbenex.voiceime.ime

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The diagnostics line formats, the upload batch and the outbox file. */
class VoiceDiagnosticRulesTest {
    /**
     * Well-formed UUID text, which the s= field needs; a malformed s= value fails below.
     */
    private val session = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val batchId = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    // Lines as VoiceDiagnostics.append writes them: plain, with touch details and with a session.
    private val events = listOf(
        "1734500000000 v0.4.71 CloudStart code=0 attempt=0 s=$session",
        "1734500000100 v0.4.71 HoldDown code=0 attempt=0 p=0 n=1 flags=-2147483648 tool=1 ms=0 inside=1 s=$session",
        "1734500000200 v0.4.71 GoogleRetry code=7 attempt=3",
    )

    @Test fun writtenLinesPassAndMalformedLinesAreRejected() {
        events.forEach { assertTrue(it, validDiagnosticLine(it)) }
        // An event name outside the known set fails even when every other field is valid.
        assertFalse(validDiagnosticLine("1734500000200 v0.4.71 Unknown code=0 attempt=0"))
        // attempt=3 passes above while attempt=21 fails, so the attempt count has an upper bound
        // somewhere in between.
        assertFalse(validDiagnosticLine("1734500000200 v0.4.71 GoogleRetry code=7 attempt=21"))
        assertFalse(validDiagnosticLine("1734500000200 v0.4.71 HoldUp code=0 attempt=0 p=40 n=1 flags=0 tool=1 ms=5 inside=0"))
        assertFalse(validDiagnosticLine("1734500000200 v0.4.71 HoldUp code=0 attempt=0 s=not-a-uuid"))
    }

    @Test fun transcriptLinesCarryAnyTextSafelyAndRoundTrip() {
        val text = "佢話：\"收工\" \\ 走\n先"
        val line = voiceTranscriptLine(1734500000300, "0.4.71", session, 2, "stream", "final", true, text)
        // The line keeps no double quote, backslash or control character, so the quotes, backslash
        // and newline in the text must be encoded, yet they parse back to the same string.
        assertTrue(line.contains(" VoiceText ") && line.none { it == '"' || it == '\\' || it < ' ' })
        assertTrue(validDiagnosticLine(line))
        assertEquals(VoiceTranscript(1734500000300, session, 2, "stream", "final", true, false, text), parseVoiceTranscript(line))
        val long = parseVoiceTranscript(voiceTranscriptLine(1, "0.4.71", session, 1, "http", "final", false, "字".repeat(500)))!!
        // 500 characters come back shorter and flagged truncated rather than rejected.
        assertTrue(long.truncated && long.text.length < 500)
        // Corrupting the session makes the whole transcript unparseable, so the result is null.
        assertNull(parseVoiceTranscript(line.replace(session, "x")))
        val json = JSONObject(VoiceDiagnosticBatch(batchId, 35, "0.4.71", 101, events + line).json())
        // Four events go in with the transcript line last, and it appears unchanged at index 3 of
        // the JSON events array.
        assertEquals(line, json.getJSONArray("events").getString(3))
    }

    @Test fun outboxKeepsItsInFlightBatchAndPendingLinesAcrossARestart() {
        val outbox = DiagnosticOutbox()
        events.take(2).forEach(outbox::add)
        val batch = outbox.prepare(batchId, 35, "0.4.71", 101, now = 1_000)!!
        outbox.add(events[2])

        val restored = DiagnosticOutbox.decode(outbox.encode())
        assertEquals(batch, restored.batch)
        assertEquals(listOf(events[2]), restored.pending)
        // prepare at now=1_000 set the next attempt to 61_000, 60 seconds later, and that time
        // survives the restart.
        assertEquals(61_000, restored.nextAt)
        // The same batch id goes out again until the gateway confirms it.
        assertEquals(batch, restored.prepare("ffffffff-ffff-4fff-bfff-ffffffffffff", 35, "0.4.71", 101, now = 70_000))
        restored.acknowledge(batchId)
        assertNull(restored.batch)
        // Once the batch is acknowledged, a new prepare builds a batch from the one pending line
        // alone.
        assertNotNull(restored.prepare(session, 35, "0.4.71", 101, now = 200_000))
        assertEquals(listOf(events[2]), restored.batch!!.events)
    }
}
