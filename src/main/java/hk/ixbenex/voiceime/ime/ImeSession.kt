/*
 * Pure functions turn the current UiState, session flags and raw snapshots into small decision
 * values (MicGate, MicRelease, PasteGate, NetworkProbe) or display strings. None of them holds
 * state, so callers must pass the live state and flags on every call. A mic press goes through
 * decideMicPress, which reuses onMicTap's order of checks. The matching release or cancel goes
 * through decideMicRelease or decideMicCancel, using the hold time the caller measured. Before
 * recording, probeNetwork classifies the network snapshot, and shouldBlockAsOffline then decides
 * whether to refuse.
 */
package hk.ixbenex.voiceime.ime

/** Pure decision helpers for the IME: what the record button should do, whether a
 *  commit is allowed, and the idle-bar layout. The IME object feeds these from its
 *  live flags/state and acts on the result. */

/** Shortest hold, in milliseconds, that a mic release stops instead of aborting. */
const val MIC_HOLD_MIN_MS = 200L

/** Status text for each voice state. */
fun statusText(state: UiState): String = when (state) {
    UiState.Ready -> "按住開始說話"
    is UiState.Recording -> (if (state.reconnecting) "重新連接語音 · 0:%02d" else "錄音中 · 0:%02d")
        .format(state.seconds)
    UiState.Recognizing -> "辨識中…"
    UiState.Committed -> "已輸入"
    is UiState.Failed -> state.message
}

/** 禁區 block returns before state inspection and shows the password label. Recording,
 *  Recognizing and Failed use the same text as statusText; other states show nothing. */
fun mixedBarVoiceLabel(state: UiState, blocked: Boolean): String? = when {
    blocked -> userMessage("password")
    state is UiState.Recording || state == UiState.Recognizing || state is UiState.Failed ->
        statusText(state)
    else -> null
}

/** Only a live voice requester (Recording or Recognizing) hides the suggestions; Failed does not. */
fun mixedBarLocksSuggestions(state: UiState): Boolean =
    state is UiState.Recording || state is UiState.Recognizing

/** What a record tap should do. 禁區 field = Blocked. No permission = RequestMic (can't record).
 *  Ready = StartRec; Recording = StopRec. Recognizing ignores taps. */
fun onMicTap(state: UiState, flags: SessionFlags, tokenRequired: Boolean = true): MicGate = when {
    // Order matters: a blocked field wins over missing permission, and both win over the state, so
    // a Recording session in a blocked field returns Blocked rather than StopRec.
    flags.voiceBlocked -> MicGate.Blocked
    !flags.hasMicPermission -> MicGate.RequestMic
    state is UiState.Recording -> MicGate.StopRec
    state is UiState.Recognizing -> MicGate.Ignore
    else -> MicGate.StartRec
}

/** Press action: [onMicTap] minus StopRec; a press never stops a recording. */
fun decideMicPress(state: UiState, flags: SessionFlags, tokenRequired: Boolean = true): MicGate =
    onMicTap(state, flags, tokenRequired).let { if (it == MicGate.StopRec) MicGate.Ignore else it }

/** Release stops only a live hold of at least [MIC_HOLD_MIN_MS]; a shorter hold aborts. */
fun decideMicRelease(elapsedMs: Long, wasRecording: Boolean): MicRelease = when {
    !wasRecording -> MicRelease.Ignore
    // A 150 ms hold aborts and a 200 ms hold stops, because the test is strictly less than.
    elapsedMs < MIC_HOLD_MIN_MS -> MicRelease.Abort
    else -> MicRelease.StopRec
}

/** A cancel aborts a live recording instead of stopping it. */
fun decideMicCancel(wasRecording: Boolean): MicRelease =
    if (wasRecording) MicRelease.Abort else MicRelease.Ignore

/** The top-bar paste decision. Gated by RECORDING only and never by
 *  microphone permission; an empty clipboard is ignored. */
fun decidePaste(state: UiState, clipboardText: String?): PasteGate = when {
    state is UiState.Recording -> PasteGate.Ignore
    // Null and empty text are ignored; whitespace-only text still pastes.
    clipboardText.isNullOrEmpty() -> PasteGate.Ignore
    else -> PasteGate.Paste
}

/** Whether a recognition result may be committed: it must be non-empty and the
 *  input view must still be shown. */
fun shouldCommit(text: String, inputViewShown: Boolean): Boolean =
    text.isNotEmpty() && inputViewShown

/** What the live network snapshot tells us before a recording starts: Online with an active or
 *  internet-capable network, Offline when networks are listed but none qualifies, else Unknown. */
fun probeNetwork(
    hasActive: Boolean, internetCapableCount: Int, listedCount: Int,
): NetworkProbe = when {
    // An active network alone counts as online even with zero internet-capable ones; hasActive
    // false with counts 0 and 3 gives Offline, and counts 0 and 0 give Unknown.
    hasActive || internetCapableCount > 0 -> NetworkProbe.Online
    listedCount > 0 -> NetworkProbe.Offline
    else -> NetworkProbe.Unknown
}

/** True only for a real no-internet snapshot. Unknown continues. */
fun shouldBlockAsOffline(probe: NetworkProbe): Boolean = probe == NetworkProbe.Offline

/** The idle bar shows paste unless suggestions are locked. */
fun idleBarShowsPaste(lockSuggestions: Boolean): Boolean = !lockSuggestions
