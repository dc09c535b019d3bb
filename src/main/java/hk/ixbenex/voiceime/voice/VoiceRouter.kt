/*
 * Sends voice key actions to either the cloud or the Google backend. The backend is chosen once in
 * start, and stop, cancel and rebind go to that same backend until discard resets it.
 */
package hk.ixbenex.voiceime.voice

import android.view.inputmethod.InputConnection
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.asrUsesGoogle
import hk.ixbenex.voiceime.ime.shouldResetVoiceForKeyboard
import hk.ixbenex.voiceime.pref.ImePrefs

/**
 * 語音按鍵模式單一入口。后端在一輪錄音開始時決定,避免放手後重讀設定而接錯結束回呼。
 */
class VoiceRouter(
    private val prefs: ImePrefs,
    private val round: VoiceRound,
    private val googleRound: GoogleRound,
    private val currentState: () -> UiState,
    private val onState: (UiState) -> Unit,
    private val recordEvent: (VoiceEvent) -> Unit = {},
) {
    // Set only by start and cleared by discard.
    private var usingGoogle = false

    val lastRoundtripMs: Long?
        get() = round.lastRoundtripMs.takeUnless { usingGoogle }

    fun start() {
        // Read once per round; the idle backend is discarded so only one can deliver results.
        usingGoogle = asrUsesGoogle(prefs.asrMethod())
        if (usingGoogle) {
            round.discard()
            googleRound.start()
        } else {
            googleRound.discard()
            round.start()
        }
    }

    fun stop() {
        if (usingGoogle) googleRound.stop() else round.stop()
    }

    fun cancelIfRecording(): Boolean =
        if (usingGoogle) googleRound.cancelIfRecording() else round.cancelIfRecording()

    fun cancelForKeyboard() {
        // Does nothing unless the UI state calls for a reset; Ready is applied only if the state
        // differs.
        if (!shouldResetVoiceForKeyboard(currentState())) return
        recordEvent(VoiceEvent.KeyboardCancel)
        discard()
        if (currentState() != UiState.Ready) onState(UiState.Ready)
    }

    fun rebindSameEditor(ic: InputConnection?): Boolean =
        usingGoogle && googleRound.rebindSameEditor(ic)

    fun discard() {
        googleRound.discard()
        round.discard()
        usingGoogle = false
    }
}
