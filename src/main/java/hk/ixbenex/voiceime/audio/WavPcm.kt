package hk.ixbenex.voiceime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Wraps mono 16-bit PCM in a WAV (RIFF) container. */
object WavPcm {
    fun encode(sampleRate: Int, pcm: ByteArray): ByteArray =
        ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII)); putInt(36 + pcm.size)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII)); putInt(16)
            putShort(1) // PCM
            putShort(1) // mono
            putInt(sampleRate); putInt(sampleRate * 2)
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray(Charsets.US_ASCII)); putInt(pcm.size)
            put(pcm)
        }.array()
}
