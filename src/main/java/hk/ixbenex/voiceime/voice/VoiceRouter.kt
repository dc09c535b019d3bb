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
    private val imePrefs: ImePrefs,
    private val cloud: VoiceRound,
    private val google: GoogleRound,
    private val uiState: () -> UiState,
    private val applyState: (UiState) -> Unit,
    private val diagnostic: (VoiceEvent) -> Unit = {},
) {
    // Set only by start and cleared by discard.
    private var usingGoogle = false

    val lastRoundtripMs: Long?
        get() = cloud.lastRoundtripMs.takeUnless { usingGoogle }

    fun start() {
        // Read once per round; the idle backend is discarded so only one can deliver results.
        usingGoogle = asrUsesGoogle(imePrefs.asrMethod())
        if (usingGoogle) {
            cloud.discard()
            google.start()
        } else {
            google.discard()
            cloud.start()
        }
    }

    fun stop() {
        if (usingGoogle) google.stop() else cloud.stop()
    }

    fun cancelIfRecording(): Boolean =
        if (usingGoogle) google.cancelIfRecording() else cloud.cancelIfRecording()

    fun cancelForKeyboard() {
        // Does nothing unless the UI state calls for a reset; Ready is applied only if the state
        // differs.
        if (!shouldResetVoiceForKeyboard(uiState())) return
        diagnostic(VoiceEvent.KeyboardCancel)
        discard()
        if (uiState() != UiState.Ready) applyState(UiState.Ready)
    }

    fun rebindSameEditor(ic: InputConnection?): Boolean =
        usingGoogle && google.rebindSameEditor(ic)

    fun discard() {
        google.discard()
        cloud.discard()
        usingGoogle = false
    }
}
