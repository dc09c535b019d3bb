package hk.ixbenex.voiceime.ime

/** Phases of one interactive Google dictation. */
enum class GoogleCapturePhase { Idle, Listening, Tail, WaitingFinal }
