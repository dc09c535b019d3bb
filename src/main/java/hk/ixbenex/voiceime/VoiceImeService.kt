/*
 * Runs the voice keyboard as an input method service, wiring storage, dictionaries, keyboard keys,
 * overlays and two voice rounds together, then routing editor lifecycle callbacks to them.
 * Collaborators are built once in createIme, while the input view and everything tied to its
 * widgets is rebuilt on each onCreateInputView, so most callbacks check isInitialized first. All
 * voice and status changes go through applyState, which stores the single UiState and calls render
 * to repaint the mixed bar and the status line. Mic gestures turn session flags into a MicGate or
 * MicRelease through the ime decision functions, and the service applies the chosen side effect.
 * Editor changes are detected by comparing a connection-bound key and a VoiceEditorIdentity, so
 * that a running round can survive a restart of the same field.
 */
package hk.ixbenex.voiceime

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.TextView

import hk.ixbenex.voiceime.ime.EnZhDict
import hk.ixbenex.voiceime.ime.EnglishDict
import hk.ixbenex.voiceime.ime.EnterDecision
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.MicGate
import hk.ixbenex.voiceime.ime.MicRelease
import hk.ixbenex.voiceime.ime.SessionFlags
import hk.ixbenex.voiceime.ime.StrokeDictionary
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.VoiceEditorIdentity
import hk.ixbenex.voiceime.ime.asrRequiresToken
import hk.ixbenex.voiceime.ime.decideEnter
import hk.ixbenex.voiceime.ime.decideMicCancel
import hk.ixbenex.voiceime.ime.decideMicPress
import hk.ixbenex.voiceime.ime.decideMicRelease
import hk.ixbenex.voiceime.ime.fieldHidesVoice
import hk.ixbenex.voiceime.ime.fieldKind
import hk.ixbenex.voiceime.ime.isVoiceDisabled
import hk.ixbenex.voiceime.ime.lookupRecordingAllowed
import hk.ixbenex.voiceime.ime.mixedBarLocksSuggestions
import hk.ixbenex.voiceime.ime.mixedBarVoiceLabel
import hk.ixbenex.voiceime.ime.onMicTap
import hk.ixbenex.voiceime.ime.probeNetwork
import hk.ixbenex.voiceime.ime.sameVoiceEditor
import hk.ixbenex.voiceime.ime.shouldBlockAsOffline
import hk.ixbenex.voiceime.ime.statusText
import hk.ixbenex.voiceime.ime.userMessage
import hk.ixbenex.voiceime.keyboard.ActionHost
import hk.ixbenex.voiceime.keyboard.BackspaceKey
import hk.ixbenex.voiceime.keyboard.ClipHistoryPanel
import hk.ixbenex.voiceime.keyboard.FieldSelectionActions
import hk.ixbenex.voiceime.keyboard.ImeChrome
import hk.ixbenex.voiceime.keyboard.ImeOverlays
import hk.ixbenex.voiceime.keyboard.ImeWindowLayout
import hk.ixbenex.voiceime.keyboard.KeyHaptic
import hk.ixbenex.voiceime.keyboard.LookupHistory
import hk.ixbenex.voiceime.keyboard.LookupHistoryPanel
import hk.ixbenex.voiceime.keyboard.PunctKeys
import hk.ixbenex.voiceime.keyboard.SpaceSwipe
import hk.ixbenex.voiceime.keyboard.disallowInterceptThroughParents
import hk.ixbenex.voiceime.keyboard.dispatchAction
import hk.ixbenex.voiceime.keyboard.readEditorCursor
import hk.ixbenex.voiceime.net.DeviceRegistration
import hk.ixbenex.voiceime.net.ImeBackgroundWork
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.okHttpTransport
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.pref.SuchengFreqStore
import hk.ixbenex.voiceime.pref.TokenStore
import hk.ixbenex.voiceime.pref.UserPhrasesStore
import hk.ixbenex.voiceime.screenshot.ImeScreenshots
import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import hk.ixbenex.voiceime.text.OpenCcS2hk
import hk.ixbenex.voiceime.voice.GoogleRound
import hk.ixbenex.voiceime.voice.VoiceDiagnostics
import hk.ixbenex.voiceime.voice.VoiceEvent
import hk.ixbenex.voiceime.voice.VoiceRound
import hk.ixbenex.voiceime.voice.VoiceRouter

/**
 * Voice input method service. Owns the status line and the voice session
 * state; the keyboard, overlay and voice collaborators do the real work.
 */
class VoiceImeService : InputMethodService() {

    /**
     * Main-looper handler shared by the key timers, both voice rounds, the screenshot helper and
     * the update probe, so their callbacks all run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Owns the background lanes used here (voice, updates, diagnostics, warmup) and is closed last
     * in onDestroy, after every collaborator that could still queue work on it.
     */
    private val background = ImeBackgroundWork()
    /**
     * A getter rather than a stored value, so every read returns the current background.voice
     * lane.
     */
    private val io get() = background.voice

    /**
     * These are assigned in createIme during onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var api: VoiceImeApi
    private lateinit var tokenStore: TokenStore
    private lateinit var imePrefs: ImePrefs
    private lateinit var lookupHistory: LookupHistory
    private lateinit var converter: OpenCcS2hk
    private lateinit var englishDict: EnglishDict
    private lateinit var strokeDictionary: StrokeDictionary
    private lateinit var enZhDict: EnZhDict
    private lateinit var suchengTable: SuchengTable
    private lateinit var suchengAssoc: SuchengAssoc
    private lateinit var suchengFreq: SuchengFreqStore
    private lateinit var userPhrasesStore: UserPhrasesStore
    private lateinit var suchengPhrases: SuchengPhrases
    private lateinit var clips: ClipHistoryPanel
    private lateinit var voice: VoiceRouter
    private lateinit var screenshots: ImeScreenshots

    // Emoji and lookup overlays of the current input view.
    private lateinit var overlays: ImeOverlays

    /** The single status slot, rendered to the status line and the keyboard chrome. */
    private var uiState: UiState = UiState.Ready

    /**
     * True while the current editor disables voice input or its field kind
     * hides the mic. See [currentFlags].
     */
    private var voiceBlocked = false

    /**
     * Reassigned on every inflate and null before the first one; render skips the status line
     * while it is null.
     */
    private var statusView: TextView? = null

    /**
     * The unified keyboard surface, built once [onCreateInputView] inflates
     * the keyboard. See [ImeChrome].
     */
    private lateinit var chrome: ImeChrome

    /**
     * Built per input view in buildInputView, so render and onStartInputView check isInitialized
     * before using it.
     */
    private lateinit var updateProbe: AppUpdateProbe

    /**
     * Both keys are made once in createIme and rebound to each new input view through bindClicks
     * in buildInputView.
     */
    private lateinit var spaceSwipe: SpaceSwipe
    private lateinit var backspace: BackspaceKey
    /**
     * Built in buildInputView; the swipe action in createIme checks isInitialized because a swipe
     * callback can exist before any view is built.
     */
    private lateinit var host: ActionHost
    private lateinit var selectionActions: FieldSelectionActions

    // Identity of the last started editor, to tell restarts from editor changes.
    private var lastEditorKey: String? = null
    /**
     * Unlike lastEditorKey, this identity holds no connection hash, so sameVoiceEditor can still
     * match a field after its connection object changed.
     */
    private var lastVoiceEditor: VoiceEditorIdentity? = null

    /**
     * `SystemClock.uptimeMillis()` when the mic press started a recording;
     * the release measures the hold duration from it.
     */
    private var micDownAt = 0L

    /**
     * Performs an already-decided [MicGate]; each gate maps to exactly one
     * platform side effect.
     */
    private fun applyMicGate(gate: MicGate) = when (gate) {
        // Settings opens as a separate activity; the gate itself has already decided that settings
        // are needed.
        MicGate.OpenSettings -> startHelper(SettingsActivity::class.java)
        MicGate.RequestMic -> {
            // The failure state is set before the permission activity opens; onStartInputView
            // later clears exactly this message back to Ready once RECORD_AUDIO is granted.
            applyState(UiState.Failed(userMessage("no_permission")))
            startHelper(MicPermissionActivity::class.java)
        }
        // A blocked press changes no state, so only a repaint is needed to show the current label.
        MicGate.Blocked -> render()
        MicGate.Ignore -> Unit
        MicGate.StartRec -> {
            // The press time is stored before the recording starts, because ACTION_UP subtracts it
            // to get the hold duration passed to decideMicRelease.
            micDownAt = SystemClock.uptimeMillis()
            voice.start()
        }
        MicGate.StopRec -> voice.stop()
    }

    /**
     * Any failure while building collaborators is written to CrashLog and then rethrown, so the
     * framework still sees the crash.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            // The base context is attached by the time onCreate runs, which the stores and
            // system-service lookups below need.
            createIme()
        } catch (throwable: Throwable) {
            CrashLog.write(this, throwable)
            throw throwable
        }
    }

    /** Create service collaborators after the framework's base-context attach. */
    private fun createIme() {
        // The stores come first because clips, the voice rounds and the lookup history lambdas
        // capture them.
        tokenStore = EncryptedTokenStore(this)
        imePrefs = ImePrefs(this)
        lookupHistory = LookupHistory(this)
        suchengFreq = SuchengFreqStore(this)
        userPhrasesStore = UserPhrasesStore(this)
        val clipStore = ClipboardStore(this)
        // The panel gets lambdas rather than values, so uiState, the connection and the editor are
        // read fresh on every use instead of being fixed at creation time.
        clips = ClipHistoryPanel(
            this, clipStore, imePrefs, { uiState }, { currentInputConnection },
            { collapseEmojiPicker() },
            { currentInputEditorInfo },
            // Clipboard history is recorded for any field but a password field.
            {
                // A null EditorInfo gives false, so nothing is recorded when no editor is bound.
                currentInputEditorInfo.let { info ->
                    info != null && fieldKind(
                        info.inputType,
                        info.editorAutofillHints(),
                    ) != FieldKind.Password
                }
            },
        )
        // Swipe callbacks guard chrome and host with isInitialized, since this object exists
        // before the first input view is inflated.
        spaceSwipe = SpaceSwipe(
            handler = mainHandler,
            density = { resources.displayMetrics.density },
            inputConnection = { currentInputConnection },
            layout = { imePrefs.actionLayout() },
            hasDraft = { ::chrome.isInitialized && chrome.hasDraft() },
            onDraftSpaceTap = { if (::chrome.isInitialized) chrome.onEnglishSpaceTap() },
            finishDraft = { if (::chrome.isInitialized) chrome.finishEnglishDraft() },
            cancelRecording = { voice.cancelForKeyboard() },
            collapseOverlays = { collapseOverlays() },
            dispatch = { id ->
                if (::host.isInitialized) dispatchAction(host, imePrefs.actionLayout(), id)
            },
        )
        // Recording state is read from uiState on each call; the backspace key cancels a recording
        // through voice rather than deleting text while one runs.
        backspace = BackspaceKey(
            handler = mainHandler,
            voiceRecording = { uiState is UiState.Recording },
            cancelVoice = { voice.cancelIfRecording() },
            cancelVoiceForKeyboard = { voice.cancelForKeyboard() },
            conn = { currentInputConnection },
        )
        // A single API client, shared by the voice round, the warmup calls and the update probe.
        api = VoiceImeApi(
            baseUrl = apiBaseUrl(),
            transport = okHttpTransport(),
        )
        // The tables are loaded synchronously here, so every dictionary is ready before any input
        // view is built.
        val tables = ImeTables.load(this)
        converter = tables.converter
        englishDict = tables.englishDict
        strokeDictionary = tables.strokeDictionary
        enZhDict = tables.enZhDict
        suchengTable = tables.suchengTable
        suchengAssoc = tables.suchengAssoc
        suchengPhrases = tables.suchengPhrases
        // The router holds both the VoiceRound, which uses the API and the token store, and the
        // GoogleRound; both report through applyState and read uiState, so the service stays the
        // only holder of the status.
        voice = VoiceRouter(
            prefs = imePrefs,
            round = VoiceRound(
                mainHandler = mainHandler,
                io = io,
                api = api,
                tokenStore = tokenStore,
                prefs = imePrefs,
                converter = converter,
                baseUrl = apiBaseUrl(),
                onState = { applyState(it) },
                currentState = { uiState },
                inputAlive = { isInputViewShown },
                conn = { currentInputConnection },
                onNewRound = { collapseOverlays() },
                deviceId = { deviceId() },
                diagnostics = background.diagnostics,
                recordEvent = { VoiceDiagnostics.record(this, it) },
                recordText = { source, kind, flag, text ->
                    VoiceDiagnostics.recordText(this, source, kind, flag, text)
                },
                recordLookup = { text -> lookupHistory.record(text, lookupAllowed()) },
            ),
            googleRound = GoogleRound(
                context = this, mainHandler = mainHandler, converter = converter,
                onState = { applyState(it) }, currentState = { uiState },
                inputAlive = { isInputViewShown }, conn = { currentInputConnection },
                onNewRound = { collapseOverlays() },
                recordLookup = { text -> lookupHistory.record(text, lookupAllowed()) },
            ),
            currentState = { uiState },
            onState = { applyState(it) },
            recordEvent = { VoiceDiagnostics.record(this, it) },
        )
        (getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.addPrimaryClipChangedListener(clips.listener)
        // The screenshot helper closes the voice round, the English draft and the panels before it
        // shows a preview, so that nothing else is left open above the preview.
        screenshots = ImeScreenshots(
            context = this,
            mainHandler = mainHandler,
            conn = { currentInputConnection },
            info = { currentInputEditorInfo },
            collapseEntryPanels = {
                // Cancel any voice round and the English draft, then close the
                // other panels before the screenshot preview opens.
                voice.cancelForKeyboard()
                chrome.finishEnglishDraft()
                collapseOverlays()
            },
            setPreview = { preview -> if (::chrome.isInitialized) chrome.setScreenshotPreview(preview) },
        )
    }

    /**
     * Every step is guarded because onCreate may have failed partway, leaving some lateinit fields
     * unset.
     */
    override fun onDestroy() {
        if (::clips.isInitialized) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
            // The clipboard listener is removed first so no clip events reach a panel that is
            // about to close.
            cm?.removePrimaryClipChangedListener(clips.listener)
        }
        if (::voice.isInitialized) voice.discard()
        if (::chrome.isInitialized) chrome.close()
        if (::overlays.isInitialized) overlays.close()
        if (::lookupHistory.isInitialized) lookupHistory.close()
        if (::screenshots.isInitialized) screenshots.close()
        if (::clips.isInitialized) clips.close()
        if (::backspace.isInitialized) backspace.cancel()
        if (::spaceSwipe.isInitialized) spaceSwipe.cancel()
        if (::selectionActions.isInitialized) selectionActions.dismiss()
        // Background lanes close only after the collaborators that post work to them have been
        // shut down.
        background.close()
        super.onDestroy()
    }

    /**
     * As in onCreate, a failure is logged to CrashLog and then rethrown.
     */
    override fun onCreateInputView(): View = try {
        buildInputView()
    } catch (throwable: Throwable) {
        CrashLog.write(this, throwable)
        throw throwable
    }

    /**
     * The framework can call onCreateInputView again for the same service, so the previous view's
     * chrome, overlays and selection popup are closed before new ones replace them.
     */
    private fun buildInputView(): View {
        if (::chrome.isInitialized) {
            chrome.close()
        }
        if (::overlays.isInitialized) {
            overlays.close()
        }
        if (::selectionActions.isInitialized) {
            selectionActions.dismiss()
        }
        // Inflated with no parent; the service attaches the returned view to its own window.
        val inputView = layoutInflater.inflate(R.layout.ime_view, null)
        ImeWindowLayout.attach(inputView)
        // Editing actions use the same password rule as clip recording: they are refused for
        // password fields and when no editor is bound.
        selectionActions = FieldSelectionActions(
            host = inputView,
            conn = { currentInputConnection },
            canEdit = {
                currentInputEditorInfo.let { info ->
                    info != null && fieldKind(
                        info.inputType,
                        info.editorAutofillHints(),
                    ) != FieldKind.Password
                }
            },
        )

        statusView = inputView.findViewById(R.id.status)
        // The clip panel outlives each view, so it is pointed at the newly inflated widgets on
        // every rebuild.
        clips.panel = inputView.findViewById(R.id.clip_history)
        clips.list = inputView.findViewById<ListView>(R.id.clip_history_list)
        // Both allowed and scale are function references, so the current editor and the current
        // text scale are read on each use.
        val lookupPanel = LookupHistoryPanel(
            root = inputView,
            history = lookupHistory,
            table = suchengTable,
            allowed = ::lookupAllowed,
            scale = imePrefs::suggestTextScale,
        )
        // Overlays commit through commitKeyboardText, so text picked from a panel also lands in
        // the lookup history.
        overlays = ImeOverlays(
            host = inputView,
            clips = clips,
            lookupPanel = lookupPanel,
            commit = { commitKeyboardText(it) },
        )

        // Space key: swipe handling via SpaceSwipe.
        val spaceBtn = inputView.findViewById<View>(R.id.key_space)
        // Set here so accessibility services read the space key's label from resources.
        spaceBtn.contentDescription = getString(R.string.key_space_cd)
        // All space touches go to SpaceSwipe, which tells taps from swipes.
        spaceBtn.setOnTouchListener { v, e -> spaceSwipe.onTouch(v, e) }

        // Punctuation cancels a recording instead of committing.
        PunctKeys.bind(inputView) { mark ->
            if (voice.cancelIfRecording()) return@bind
            // A new cursor position of 1 places the cursor just after the committed mark.
            currentInputConnection?.commitText(mark, 1)
        }

        // When cancelIfRecording stops a recording, the tap is used up by that cancel and does not
        // also act as Enter.
        KeyHaptic.bindClick(inputView.findViewById(R.id.key_enter)) {
            if (voice.cancelIfRecording()) return@bindClick
            handleEnter()
        }
        // Same rule as Enter: a tap that cancels a recording does not switch input methods.
        KeyHaptic.bindClick(inputView.findViewById(R.id.key_switch)) {
            if (voice.cancelIfRecording()) return@bindClick
            switchAway()
        }
        // Action dispatch table shared by the keyboard and space swipes.
        host = ActionHost(
            voiceCancelForKeyboard = { voice.cancelForKeyboard() },
            finishEnglishDraft = { if (::chrome.isInitialized) chrome.finishEnglishDraft() },
            voiceCancelIfRecording = { voice.cancelIfRecording() },
            collapseOverlays = { collapseOverlays() },
            paste = { clips.onPasteClick() },
            pasteMenu = { clips.onPasteLongClick() },
            settings = {
                if (uiState is UiState.Recording) voice.cancelIfRecording()
                collapseOverlays()
                startHelper(SettingsActivity::class.java)
            },
            emoji = { if (!voice.cancelIfRecording()) overlays.toggleEmoji() },
            mic = { v, e -> handleMicTouch(v, e) },
            commitText = { commitKeyboardText(it) },
            switchAway = { if (!voice.cancelIfRecording()) switchAway() },
            selectAll = {
                voice.cancelIfRecording()
                collapseOverlays()
                selectionActions.selectAll()
            },
            enter = { if (!voice.cancelIfRecording()) handleEnter() },
            space = { voice.cancelIfRecording(); if (::chrome.isInitialized) chrome.onEnglishSpaceTap() else currentInputConnection?.commitText(" ", 1) },
            screenshot = { screenshots.paste() },
            micTap = { applyMicGate(onMicTap(uiState, currentFlags())) },
            lookup = { if (!voice.cancelIfRecording()) overlays.toggleLookup() },
        )

        // Unified keyboard (English, stroke and Sucheng input) hosted by this root.
        chrome = ImeChrome.attach(
            root = inputView,
            englishDict = englishDict,
            strokeDict = strokeDictionary,
            enZhDict = enZhDict,
            suchengTable = suchengTable,
            suchengAssoc = suchengAssoc,
            suchengPhrases = suchengPhrases,
            cancelVoice = { voice.cancelForKeyboard() },
            cursor = { readEditorCursor(currentInputConnection) },
            conn = { currentInputConnection },
            commitText = { commitKeyboardText(it) },
            setComposingText = { currentInputConnection?.setComposingText(it, 1) },
            finishComposingText = { currentInputConnection?.finishComposingText() },
            delete = { backspace.deleteOnce() },
            onEnter = { if (!voice.cancelIfRecording()) handleEnter() },
            onSpaceTouch = { v, e -> spaceSwipe.onTouch(v, e) },
            onBackspaceTouch = { v, e -> backspace.onTouch(v, e) },
            actionHost = host,
            layout = { imePrefs.actionLayout() },
            loadSuchengFreq = { suchengFreq.load() },
            recordSuchengPick = { code, word -> suchengFreq.record(code, word) },
            loadUserPhrases = { userPhrasesStore.load() },
            addUserPhrase = { enc, word -> userPhrasesStore.add(enc, word) },
            letterScale = { imePrefs.letterTextScale() },
            scale = { imePrefs.suggestTextScale() },
            autoCommit = { imePrefs.handwritingAutoCommit() },
            strokeKeys = { imePrefs.strokeKeys() },
        )

        // Every backspace is offered to chrome.consumeBackspace first; BackspaceKey decides
        // whether the field still gets a delete.
        backspace.setInterceptDelete { chrome.consumeBackspace() }
        backspace.bindClicks(inputView)
        spaceSwipe.bindClicks(inputView)

        // A placeholder Text kind is applied until onStartInputView reapplies the real field kind
        // and options.
        chrome.apply(FieldKind.Text, voiceBlocked)
        // The probe posts its checks to the updates lane and repaints through render when its
        // state changes.
        updateProbe = AppUpdateProbe(
            prefs = imePrefs,
            currentVersionCode = BuildConfig.VERSION_CODE,
            fetchAppUpdate = { api.fetchAppUpdate() },
            clock = System::currentTimeMillis,
            io = background.updates,
            mainHandler = mainHandler,
            onState = { render() },
        )
        // Repaint at once so a rebuilt view shows the current status rather than the layout
        // defaults.
        render()
        return inputView
    }

    /**
     * Runs for every input start, even with no keyboard shown, so selection tracking and
     * editor-change checks stay current.
     */
    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        if (::selectionActions.isInitialized) {
            selectionActions.startInput(
                attribute.initialSelStart,
                attribute.initialSelEnd,
            )
        }
        invalidateIfEditorChanged(attribute, restarting)
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // The editor-change check runs before panels collapse and voice is judged, so a rebound
        // round is not discarded by later steps for the same editor.
        invalidateIfEditorChanged(info, restarting)
        // Never carry a previous editor's panels into this session.
        collapseOverlays()
        if (::selectionActions.isInitialized) {
            selectionActions.startInput(info.initialSelStart, info.initialSelEnd)
        }

        // Voice is blocked when the editor disables it or its field kind hides the mic.
        val hints = info.editorAutofillHints()
        val kind = fieldKind(info.inputType, hints)
        // Either an explicit voice-disable result from isVoiceDisabled or a field kind that hides
        // voice, such as password, blocks the mic.
        val blocked = isVoiceDisabled(info.inputType, hints) != null || fieldHidesVoice(kind)
        if (blocked) {
            // Any running or pending round is dropped as soon as the field blocks voice.
            voice.discard()
        }
        voiceBlocked = blocked
        if (::chrome.isInitialized) {
            chrome.apply(kind, voiceBlocked, info.inputType, info.imeOptions)
        }
        screenshots.startInput(kind)

        // Clear a stale missing-permission failure once the permission is granted.
        val state = uiState
        // Example: after MicPermissionActivity grants RECORD_AUDIO, uiState is Failed with the
        // no_permission message, so it resets to Ready; a Failed state with any other message
        // stays and is only repainted.
        if (!blocked && hasMicPermission() && state is UiState.Failed) {
            if (state.message == userMessage("no_permission")) {
                applyState(UiState.Ready)
            } else {
                render()
            }
        } else {
            render()
        }
        // Runs on every edit session, so a token is checked or the device registered before the
        // first mic press.
        warmupConnection()
        // The probe decides on its own whether enough time has passed for an automatic check.
        if (::updateProbe.isInitialized) updateProbe.maybeAutoCheck()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        // The new selection goes to both the selection popup and chrome, whose draft handling also
        // gets candidatesStart.
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (::selectionActions.isInitialized) selectionActions.onSelectionChanged(newSelStart, newSelEnd)
        if (::chrome.isInitialized) chrome.onSelectionChanged(newSelStart, newSelEnd, candidatesStart)
    }

    override fun onUpdateCursorAnchorInfo(cursorAnchorInfo: CursorAnchorInfo) {
        super.onUpdateCursorAnchorInfo(cursorAnchorInfo)
        // Cursor anchor info lets the selection popup follow the caret on screen.
        if (::selectionActions.isInitialized) selectionActions.onCursorAnchorInfo(cursorAnchorInfo)
    }

    /**
     * Warms the API connection at each edit session: checks an existing token,
     * or registers the device when there is none.
     */
    private fun warmupConnection() {
        // With a stored token the warmup only calls api.me; device registration is skipped.
        val token = tokenStore.get()
        if (token != null) {
            background.warmup { api.me(token) } // already has a token
            return
        }
        val devId = deviceId()
        // Registration needs an Android id; when deviceId returns empty, no warmup is queued at
        // all.
        if (devId.isEmpty()) return // no Android id, nothing to register
        // DeviceRegistration.ensure receives the token store, so the registration result can be
        // stored for the next session.
        background.warmup { DeviceRegistration.ensure(api, tokenStore, devId) }
    }

    /** Android id used for device registration, or empty when unavailable. */
    private fun deviceId(): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * Leaving the view stops voice, key repeat and swipe timers, the panels and the screenshot
     * state, mirroring onWindowHidden.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        VoiceDiagnostics.record(this, VoiceEvent.InputViewFinished)
        // Hiding the keyboard ends the utterance too.
        voice.discard()
        backspace.cancel()
        spaceSwipe.cancel()
        collapseOverlays()
        screenshots.finishInput()
        if (::chrome.isInitialized) chrome.endInput()
    }

    /**
     * Every call is guarded because input can finish before any input view has been created.
     */
    override fun onFinishInput() {
        if (::overlays.isInitialized) overlays.collapse()
        if (::selectionActions.isInitialized) selectionActions.dismiss()
        if (::chrome.isInitialized) chrome.endInput()
        if (::screenshots.isInitialized) screenshots.finishInput()
        super.onFinishInput()
    }

    /** The window is hidden: stop voice, key timers and panels of this session. */
    override fun onWindowHidden() {
        // Recorded as its own diagnostic event so a hidden window can be told apart from a
        // finished input view in the log.
        super.onWindowHidden()
        VoiceDiagnostics.record(this, VoiceEvent.WindowHidden)
        voice.discard()
        backspace.cancel()
        spaceSwipe.cancel()
        collapseOverlays()
        screenshots.finishInput()
        if (::chrome.isInitialized) chrome.endInput()
    }

    /**
     * Push-to-talk. ACTION_DOWN decides the press via [decideMicPress];
     * ACTION_UP stops or aborts the recording via [decideMicRelease];
     * ACTION_CANCEL aborts it via [decideMicCancel].
     */
    private fun handleMicTouch(button: View, event: MotionEvent): Boolean {
        // Every touch is logged before any decision, including touches that end up ignored.
        VoiceDiagnostics.recordTouch(this, button, event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                KeyHaptic.onTouch(button, event)
                // Parent views may not intercept the gesture once the mic is pressed, so a hold is
                // not taken over as a scroll.
                disallowInterceptThroughParents(button, true)
                collapseOverlays()
                button.isPressed = true
                // asrRequiresToken reads the chosen ASR method, so the press decision knows
                // whether a missing token blocks recording.
                applyMicGate(decideMicPress(uiState, currentFlags(), asrRequiresToken(imePrefs.asrMethod())))
            }
            MotionEvent.ACTION_UP -> {
                button.isPressed = false
                disallowInterceptThroughParents(button, false)
                // The hold time is measured from micDownAt; for example a press started at 10000
                // and released at 10450 passes 450 ms, together with whether a recording is still
                // running.
                val acted = decideMicRelease(SystemClock.uptimeMillis() - micDownAt, uiState is UiState.Recording)
                when (acted) {
                    MicRelease.Ignore -> Unit
                    MicRelease.StopRec -> voice.stop()
                    MicRelease.Abort -> voice.cancelIfRecording()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Keep parents from taking over the gesture while the mic is held.
                disallowInterceptThroughParents(button, true)
            }
            MotionEvent.ACTION_CANCEL -> {
                button.isPressed = false
                disallowInterceptThroughParents(button, false)
                // A cancelled gesture can only abort, never finish a recording, so a stolen touch
                // does not send partial audio.
                if (decideMicCancel(uiState is UiState.Recording) == MicRelease.Abort) voice.cancelIfRecording()
            }
        }
        // Consuming every event keeps the later MOVE, UP and CANCEL events coming to this handler.
        return true
    }

    private fun collapseEmojiPicker() {
        // Used by the clip panel to close other panels; it does nothing before the first overlays
        // exist.
        if (::overlays.isInitialized) overlays.collapseOtherPanels()
    }

    private fun lookupAllowed(): Boolean {
        // With no editor bound, lookups are never recorded.
        val info = currentInputEditorInfo ?: return false
        return lookupRecordingAllowed(info.inputType, info.editorAutofillHints(), info.imeOptions)
    }

    private fun commitKeyboardText(text: String) {
        val conn = currentInputConnection ?: return
        // History is written only when commitText reports success, so text rejected by the editor
        // is not recorded.
        if (conn.commitText(text, 1)) {
            lookupHistory.record(text, lookupAllowed())
        }
    }

    private fun collapseOverlays() {
        if (::selectionActions.isInitialized) selectionActions.dismiss()
        // Before the first input view, only the clip panel can be open, so it is collapsed
        // directly.
        if (::overlays.isInitialized) overlays.collapse() else clips.collapse()
    }

    /**
     * Resets per-editor state unless this is a restart of the same editor;
     * a still-running voice round is kept when it can rebind to the same editor.
     */
    private fun invalidateIfEditorChanged(info: EditorInfo, restarting: Boolean) {
        val key = editorKey(info)
        val identity = VoiceEditorIdentity(
            info.packageName,
            info.fieldId,
            info.fieldName,
            info.inputType,
            info.imeOptions,
        )
        val sameEditor = sameVoiceEditor(lastVoiceEditor, identity, restarting)
        // A restart counts as unchanged only when the connection-bound key and the full identity
        // both match; any difference goes on to the rebind or reset path.
        val unchanged = restarting && lastEditorKey == key && lastVoiceEditor == identity
        lastEditorKey = key
        lastVoiceEditor = identity
        if (unchanged) return
        // For the same editor, voice gets a chance to reattach a running round to the new
        // connection; if rebindSameEditor returns false, the full reset below runs.
        if (sameEditor && voice.rebindSameEditor(currentInputConnection)) {
            VoiceDiagnostics.record(this, VoiceEvent.EditorRebound)
            return
        }
        // The event tells whether a same-editor rebind was refused or the editor really changed.
        VoiceDiagnostics.record(
            this,
            if (sameEditor) VoiceEvent.EditorRebindRejected else VoiceEvent.EditorChanged,
        )
        if (::screenshots.isInitialized) screenshots.finishInput()
        if (::chrome.isInitialized) {
            // Shift, the English draft and the selection all belong to the old field, so they are
            // reset to the new editor's initial selection.
            chrome.resetShift()
            chrome.finishEnglishDraft()
            chrome.resetSelection(info.initialSelStart, info.initialSelEnd)
        }
        voice.discard()
        // Only a Committed status is cleared, because it describes text already sent to the old
        // field; other states such as Failed are kept.
        if (uiState is UiState.Committed) {
            applyState(UiState.Ready)
        }
    }

    private fun editorKey(info: EditorInfo): String {
        // The identity hash of the connection makes a new connection to the same field produce a
        // different key.
        val connId = System.identityHashCode(currentInputConnection)
        // NUL separators keep the parts apart, so a package or field name cannot run into the next
        // part and match another key.
        return "${info.packageName}\u0000${info.fieldId}\u0000${info.fieldName}\u0000$connId"
    }

    private fun handleEnter() {
        val conn = currentInputConnection ?: return
        val info = currentInputEditorInfo
        // With no EditorInfo, 0 is passed for both inputType and imeOptions, leaving the choice to
        // decideEnter.
        when (val decision = decideEnter(info?.inputType ?: 0, info?.imeOptions ?: 0)) {
            is EnterDecision.Newline -> conn.commitText("\n", 1)
            is EnterDecision.EditorAction -> {
                // Shift is reset before the editor action so the next field does not start in the
                // same shift state.
                if (::chrome.isInitialized) chrome.resetShift()
                conn.performEditorAction(decision.actionId)
            }
        }
    }

    private fun switchAway() {
        // From API 28 the service can switch input methods itself; older versions need the
        // InputMethodManager and this window's token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            switchToPreviousInputMethod()
            return
        }
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        @Suppress("DEPRECATION")
        imm.switchToLastInputMethod(window?.window?.attributes?.token)
    }

    private fun startHelper(cls: Class<*>) {
        // The service is not an activity, so launching one from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Opens settings on the tab named by the "tab" extra; render wires it to taps on the update
     * hint.
     */
    private fun openSettingsAbout() {
        startActivity(
            Intent(this, SettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SettingsActivity.EXTRA_TAB, SettingsActivity.TAB_ABOUT),
        )
    }

    /** Snapshot of the session facts the mic decisions depend on. */
    private fun currentFlags(): SessionFlags = SessionFlags(
        tokenStore.get() != null,
        hasMicPermission(),
        voiceBlocked,
        !activeNetworkMissing(),
    )

    /**
     * Checked on each call, since the user can grant or revoke the permission while the service is
     * running.
     */
    private fun hasMicPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // The autofill hints field is read reflectively; null when it is unavailable.
    private fun EditorInfo.editorAutofillHints(): Array<String>? = try {
        // The field is read through reflection; any reflective failure, or a value that is not a
        // string array, yields null.
        val field = EditorInfo::class.java.getDeclaredField("autofillHints")
        field.isAccessible = true
        field.get(this) as? Array<String>
    } catch (_: ReflectiveOperationException) {
        null
    }

    /**
     * Counts the networks that report internet capability and hands probeNetwork whether an active
     * network exists, that count and the total; for example one active network out of two, with
     * one having internet, gives probeNetwork(true, 1, 2).
     */
    private fun activeNetworkMissing(): Boolean = try {
        val cm = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val networks = cm.allNetworks
        val withInternet = networks.count { network ->
            cm.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        }
        shouldBlockAsOffline(probeNetwork(cm.activeNetwork != null, withInternet, networks.size))
    } catch (_: RuntimeException) {
        false
    }

    /**
     * The only place uiState changes, so every state change is followed by a repaint.
     */
    private fun applyState(state: UiState) {
        uiState = state
        render()
    }

    private fun render() {
        if (::chrome.isInitialized) {
            // mixedBarVoiceLabel returns null when there is no voice label to show, which frees
            // the bar for the update hint.
            var label = mixedBarVoiceLabel(uiState, voiceBlocked)
            // With no voice label to show, the bar may hint at an app update.
            val updateHint = label == null && ::updateProbe.isInitialized && updateProbe.shouldHint()
            if (updateHint) {
                // The update label only takes the bar's place when there is no voice label, and
                // then a tap on it opens the about tab.
                label = "有更新"
            }
            // Suggestions lock according to mixedBarLocksSuggestions, and the recording flag is
            // passed separately from the label.
            chrome.setVoiceStatus(
                label,
                mixedBarLocksSuggestions(uiState),
                uiState is UiState.Recording,
                if (updateHint) ({ openSettingsAbout() }) else null,
            )
        }
        val status = statusView
        if (status != null) {
            // Any voice block shows the password message, whatever the reason for the block.
            status.text = if (voiceBlocked) {
                userMessage("password")
            } else {
                var text = statusText(uiState)
                val roundtripMs = voice.lastRoundtripMs
                if (uiState is UiState.Committed && roundtripMs != null) {
                    // A committed round shows its round-trip time in seconds with one decimal; for
                    // example 1234 ms is shown as 1.2.
                    text = String.format("已輸入 · %.1f秒", roundtripMs / 1000.0)
                }
                text
            }
        }
    }

    /**
     * Always false, so the keyboard never switches to fullscreen extract mode, even in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false
}
