/*
 * Kinds of voice input and recording events; each name is written into diagnostic lines, and some
 * set or clear the held flag.
 */
package hk.ixbenex.voiceime.voice

enum class VoiceEvent {
    HoldDown, HoldUp, TouchCancel, MicPointerDown, MicPointerUp, KeyboardCancel,
    InputViewFinished, WindowHidden, EditorChanged, EditorRebound, EditorRebindRejected,
    GoogleStart, GoogleReady, GoogleEnd, GoogleFinal, GoogleError, GoogleRetry, GoogleStop,
    GoogleCancel, GoogleFinished, CloudStart, CloudStop, CloudCancel, CloudFinished,
    MaxDuration,
}
