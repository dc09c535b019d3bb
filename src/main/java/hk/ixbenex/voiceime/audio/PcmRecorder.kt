package hk.ixbenex.voiceime.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on its own thread. Each chunk read goes to
 * the start callback on that thread and is kept, so [stop] can return the whole recording.
 */
class PcmRecorder {
    private var record: AudioRecord? = null
    private var reader: Thread? = null
    @Volatile private var running = false
    private val recorded = ByteArrayOutputStream()

    /** False when the microphone cannot be opened or started; nothing is recorded then. */
    @SuppressLint("MissingPermission")
    fun start(onChunk: (ByteArray) -> Unit): Boolean {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, CHUNK_BYTES * 2),
            )
        } catch (_: RuntimeException) {
            return false
        }
        try {
            if (rec.state != AudioRecord.STATE_INITIALIZED) error("uninitialized")
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) error("not recording")
        } catch (_: RuntimeException) {
            rec.release()
            return false
        }
        record = rec
        running = true
        reader = Thread({
            val buf = ByteArray(CHUNK_BYTES)
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0 || !running) continue
                val chunk = buf.copyOf(n)
                synchronized(recorded) { recorded.write(chunk) }
                onChunk(chunk)
            }
        }, "PcmRecorder").apply { start() }
        return true
    }

    /** Stops and releases the microphone and returns everything recorded; a second call only returns it again. */
    fun stop(): ByteArray {
        val rec = record
        if (rec != null) {
            record = null
            running = false
            try {
                rec.stop()
            } catch (_: IllegalStateException) {
            }
            reader?.join(1_000)
            reader = null
            rec.release()
        }
        return synchronized(recorded) { recorded.toByteArray() }
    }

    private companion object {
        const val RATE = 16_000
        /** 100 ms of audio. */
        const val CHUNK_BYTES = RATE * 2 / 10
    }
}
