package hk.ixbenex.voiceime.ime

/** Switching keyboards resets voice in every state except Ready. */
fun shouldResetVoiceForKeyboard(state: UiState): Boolean =
    state != UiState.Ready
