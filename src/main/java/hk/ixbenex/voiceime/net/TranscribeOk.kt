package hk.ixbenex.voiceime.net

/** Successful `POST /v1/transcribe` result. */
data class TranscribeOk(val text: String)
