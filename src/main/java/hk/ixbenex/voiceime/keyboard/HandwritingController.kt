/*
 * Runs handwriting input on the keyboard. The surface reports strokes, touches and control keys.
 * The controller stores them in a HandwritingSession and posts a debounced recognition on the main
 * looper once the recognizer model is Ready. It then shows candidates and status in the bar, and
 * commits a picked or idle auto-picked candidate through commit. Shared state is the session
 * generation, the captured editor token, the model state and the touch set. Every asynchronous
 * callback rechecks closed, editor identity and generation, so stale results are dropped. After
 * close, setAllowed can no longer re-enable ink.
 */
package hk.ixbenex.voiceime.keyboard

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.handwriting.InkRecognizer
import hk.ixbenex.voiceime.handwriting.MlKitInkRecognizer
import hk.ixbenex.voiceime.ime.HandwritingAutoCommitSettings
import hk.ixbenex.voiceime.ime.HandwritingIdleCommit
import hk.ixbenex.voiceime.ime.HandwritingSession
import hk.ixbenex.voiceime.ime.InkStroke
import java.io.Closeable

internal class HandwritingController(
    root: View,
    private val beforeInput: () -> Unit,
    private val readSelection: () -> Pair<Int, Int>?,
    private val editorToken: () -> Any?,
    private val commit: (String) -> Unit,
    private val ownerChanged: (Boolean) -> Unit,
    private val recognizer: InkRecognizer = MlKitInkRecognizer()
) : Closeable {
  /**
   * Only Ready lets recognition run; render maps every state to the bar's status text and action.
   */
  private enum class Model {
    Unchecked,
    Checking,
    Missing,
    Downloading,
    Ready,
    Failed
  }

  private val surface = root.findViewById<InkKeyboardSurface>(R.id.english_body)
  // Touch sources: 1 is the keyboard surface, 2 is the candidate bar.
  private val bar =
      HandwritingBar(
          root.findViewById(R.id.english_chrome),
          { cancel() },
          { down -> interaction(2, down) }
      )
  private val session = HandwritingSession()
  private val main = Handler(Looper.getMainLooper())
  private var allowed = false
  private var closed = false
  private var busy = false
  private var model = Model.Unchecked
  private var notice = R.string.ink_writing
  private var knownSelection: Pair<Int, Int>? = null
  private var capturedEditor: Any? = null
  /**
   * Each check or download increments this, so a callback from an earlier request compares unequal
   * and is ignored.
   */
  private var modelTicket = 0L
  private val recognize = Runnable { recognizeLatest() }
  private val autoCommit = Runnable { commitIfIdle() }
  private val idleCommit = HandwritingIdleCommit()
  /**
   * Holds the ids of sources currently pressed; while non-empty no idle period starts and
   * autoCandidate returns null.
   */
  private val touches = mutableSetOf<Int>()
  private var autoSettings = HandwritingAutoCommitSettings()

  val active: Boolean
    get() = session.active

  init {
    surface.hasInk = { session.active }
    surface.touchChanged = { down -> interaction(1, down) }
    surface.beginStroke = { beginStroke() }
    surface.finishStroke = { stroke -> finishStroke(stroke) }
    surface.cancelStroke = {
      session.cancelStroke()
      restartIdle()
      changed()
      schedule()
    }
    // Backspace undoes the last ink step and drops the current touch; space and enter only prompt
    // the user to pick a candidate.
    surface.controlDown = { control ->
      when (control) {
        R.id.key_backspace_en -> {
          undo()
          surface.cancelTouch()
          true
        }

        R.id.key_space_en,
        R.id.key_enter_en -> {
          promptPick()
          true
        }

        else -> false
      }
    }
    surface.otherKeyDown = { cancel() }
    surface.resized = {
      session.resized()
      restartIdle()
      changed()
      schedule()
    }
  }

  /**
   * Once closed, allowed stays false whatever is passed; disabling while ink exists discards it.
   */
  fun setAllowed(value: Boolean) {
    allowed = value && !closed
    surface.inkEnabled = allowed
    if (!allowed && active) cancel()
  }

  fun setTextSp(sp: Float) {
    bar.textSp = sp
    if (active) render()
  }

  /**
   * Equal settings return early, so repeated identical calls do not restart a running idle timer.
   */
  fun setAutoCommit(settings: HandwritingAutoCommitSettings) {
    if (autoSettings == settings) return
    autoSettings = settings
    restartIdle()
    scheduleAutoCommit()
  }

  private fun interaction(source: Int, down: Boolean) {
    if (down) touches += source else touches -= source
    restartIdle()
    scheduleAutoCommit()
  }

  /**
   * Drops any pending auto-commit and idle state, then starts a new idle period only when there is
   * ink, no stroke in progress and no touch. The period is stamped with the current generation and
   * uptime.
   */
  private fun restartIdle() {
    main.removeCallbacks(autoCommit)
    idleCommit.cancel()
    if (active && !session.drawing && touches.isEmpty()) {
      idleCommit.idle(session.generation, SystemClock.uptimeMillis())
    }
  }

  /**
   * Only the first candidate is considered, and only if canPick accepts it for the current
   * generation and selection.
   */
  private fun autoCandidate(): String? {
    val text = session.candidates.firstOrNull() ?: return null
    if (closed || !allowed || touches.isNotEmpty() || !sameEditor()) return null
    return text.takeIf { session.canPick(session.generation, it, selection()) }
  }

  /**
   * A null from remaining means nothing to schedule; otherwise autoCommit is posted after that
   * many milliseconds, e.g. 700 posts it 700 ms from now.
   */
  private fun scheduleAutoCommit() {
    main.removeCallbacks(autoCommit)
    val delay =
        idleCommit.remaining(
            autoSettings,
            session.generation,
            SystemClock.uptimeMillis(),
            autoCandidate() != null
        )
            ?: return
    main.postDelayed(autoCommit, delay)
  }

  /**
   * Rechecks when the timer fires: a positive remaining reposts the timer, while zero or less
   * picks the candidate.
   */
  private fun commitIfIdle() {
    val text = autoCandidate() ?: return
    when (val remaining =
        idleCommit.remaining(
            autoSettings,
            session.generation,
            SystemClock.uptimeMillis(),
            true
        )) {
      null -> Unit
      else -> if (remaining > 0L) scheduleAutoCommit() else pick(session.generation, text)
    }
  }

  /**
   * Keeps the reported range as a fallback. The session decides whether the move invalidates the
   * ink, in which case everything is cancelled.
   */
  fun selectionChanged(start: Int, end: Int) {
    knownSelection = start to end
    if (
        session.selectionChanged(selection() ?: (start to end))
    ) {
      cancel()
    }
  }

  /**
   * The live selection wins; knownSelection is used only when readSelection returns null.
   */
  private fun selection(): Pair<Int, Int>? = readSelection() ?: knownSelection

  // The editor token is compared by identity.
  private fun sameEditor(): Boolean = capturedEditor != null && capturedEditor === editorToken()

  private fun promptPick() {
    notice = R.string.ink_choose_first
    Toast.makeText(surface.context, notice, Toast.LENGTH_SHORT).show()
    render()
  }

  /**
   * Returns false when there is no ink, true after undoing and rescheduling recognition.
   */
  fun undo(): Boolean {
    if (!active) return false
    session.undo()
    restartIdle()
    changed()
    schedule()
    return true
  }

  fun guardSpace(): Boolean {
    if (!active) return false
    promptPick()
    return true
  }

  /**
   * At 80 strokes the new stroke is refused with a prompt. The first stroke runs beforeInput and
   * captures the editor token; a null or changed token cancels the ink. Any pending recognition is
   * removed so none runs mid-stroke, and the model is checked lazily on first use.
   */
  internal fun beginStroke(): Boolean {
    if (!allowed || closed) return false
    if (session.strokes.size >= 80) {
      promptPick()
      return false
    }
    if (!active) {
      beforeInput()
      capturedEditor = editorToken()
    }
    if (!sameEditor()) {
      cancel()
      return false
    }
    main.removeCallbacks(recognize)
    session.begin(selection())
    restartIdle()
    notice = R.string.ink_writing
    changed()
    if (model == Model.Unchecked) checkModel()
    return true
  }

  /**
   * A stroke finished in a different editor discards the whole session.
   */
  internal fun finishStroke(stroke: InkStroke) {
    if (!sameEditor()) {
      cancel()
      return
    }
    session.finish(stroke)
    restartIdle()
    notice = R.string.ink_recognizing
    changed()
    schedule()
  }

  /**
   * Clears ink, touches, the editor capture and pending recognition; model state and notice are
   * left as they are.
   */
  fun cancel() {
    session.clear()
    touches.clear()
    restartIdle()
    capturedEditor = null
    main.removeCallbacks(recognize)
    surface.cancelTouch()
    changed()
  }

  private fun changed() {
    surface.showInk(session.strokes)
    ownerChanged(active)
    render()
  }

  /**
   * A null result from isDownloaded is treated as Failed rather than Missing.
   */
  private fun checkModel() {
    model = Model.Checking
    val ticket = ++modelTicket
    render()
    recognizer.isDownloaded { downloaded ->
      if (closed || ticket != modelTicket) return@isDownloaded
      model =
          when (downloaded) {
            true -> Model.Ready
            false -> Model.Missing
            null -> Model.Failed
          }
      render()
      schedule()
    }
  }

  /**
   * Repeated calls while downloading are ignored; the new ticket also invalidates any check still
   * pending.
   */
  internal fun download() {
    if (closed || model == Model.Downloading) return
    model = Model.Downloading
    val ticket = ++modelTicket
    render()
    recognizer.download { ok ->
      if (closed || ticket != modelTicket) return@download
      model = if (ok) Model.Ready else Model.Failed
      render()
      schedule()
    }
  }

  /**
   * Debounces recognition by 200 ms; each call removes the previous post, so only the latest
   * change is recognized.
   */
  private fun schedule() {
    main.removeCallbacks(recognize)
    if (active && !session.drawing && model == Model.Ready && !closed) {
      main.postDelayed(recognize, 200L)
    }
    scheduleAutoCommit()
  }

  /**
   * busy prevents overlapping requests. A zero-sized surface returns before busy is set. In the
   * callback, a generation mismatch means the ink changed during recognition, so the result is
   * dropped and recognition is rescheduled. Null candidates mean failure; otherwise the no-match
   * notice is set, and it shows only when the candidate list stays empty.
   */
  private fun recognizeLatest() {
    if (closed || busy || model != Model.Ready || !allowed) return
    if (!sameEditor()) {
      if (active) cancel()
      return
    }
    val request = session.request() ?: return
    if (surface.width <= 0 || surface.height <= 0) return
    busy = true
    notice = R.string.ink_recognizing
    render()
    recognizer.recognize(request, surface.width.toFloat(), surface.height.toFloat()) { candidates ->
      busy = false
      if (closed) return@recognize
      if (!sameEditor()) {
        if (active) cancel()
        return@recognize
      }
      if (request.generation != session.generation) {
        schedule()
        return@recognize
      }
      if (candidates != null) session.accept(request.generation, candidates)
      notice =
          if (candidates == null) R.string.ink_recognition_failed else R.string.ink_no_match
      render()
      scheduleAutoCommit()
    }
  }

  /**
   * The generation was captured when the bar was rendered, so a click on an older candidate list
   * fails canPick. The session is cleared before the text is committed.
   */
  private fun pick(generation: Long, text: String) {
    if (closed || !allowed || !sameEditor() || !session.canPick(generation, text, selection())) {
      return
    }
    cancel()
    commit(text)
  }

  /**
   * Missing and Failed offer download; Ready offers a retry through schedule only after a failure
   * or no match with no candidates. Failed is labelled Retry even though it downloads.
   */
  private fun render() {
    if (closed || !active) {
      bar.hide()
      return
    }
    val generation = session.generation
    val status =
        when (model) {
          Model.Unchecked,
          Model.Checking -> R.string.ink_checking
          Model.Missing -> R.string.ink_download_hint
          Model.Downloading -> R.string.ink_downloading
          Model.Failed -> R.string.ink_download_failed
          Model.Ready -> notice
        }
    val action =
        when {
          model == Model.Missing || model == Model.Failed -> ::download
          model == Model.Ready &&
              !session.drawing &&
              !busy &&
              session.candidates.isEmpty() &&
              (notice == R.string.ink_recognition_failed || notice == R.string.ink_no_match) -> {
            ::schedule
          }
          else -> null
        }
    val actionLabel =
        when {
          action == null -> null
          model == Model.Missing -> R.string.ink_download
          else -> R.string.ink_retry
        }
    bar.show(
        session.candidates,
        surface.context.getString(status),
        actionLabel?.let { surface.context.getString(it) },
        action,
        { text -> pick(generation, text) }
    )
  }

  /**
   * A second call does nothing. cancel runs while closed is still false; afterwards every callback
   * sees closed and returns early.
   */
  override fun close() {
    if (closed) return
    cancel()
    closed = true
    surface.inkEnabled = false
    main.removeCallbacks(recognize)
    recognizer.close()
  }
}
