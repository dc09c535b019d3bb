/*
 * Runs the keyboard's clipboard history panel: it pastes the current system clip, shows stored
 * history rows paged from ClipboardStore, and captures new system clips into the store. Store
 * reads and writes run on one background executor, and their results are posted back to the main
 * looper. There, a generation counter and the captured InputConnection and EditorInfo decide
 * whether a result still applies. onPasteLongClick opens the panel and reload fetches the row
 * count, after which the adapter loads 40-row pages as rows are bound. collapse discards any work
 * still in flight, and close shuts everything down.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import hk.ixbenex.voiceime.ClipboardActivity
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.clipboard.ClipThumbnailLoader
import hk.ixbenex.voiceime.clipboard.ClipboardOcrQueue
import hk.ixbenex.voiceime.ime.PasteGate
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.clipboardDayLabel
import hk.ixbenex.voiceime.ime.clipboardTime
import hk.ixbenex.voiceime.ime.decidePaste
import hk.ixbenex.voiceime.pref.ClipPreview
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.ImePrefs
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ClipHistoryPanel(
  private val context: Context,
  private val store: ClipboardStore,
  private val prefs: ImePrefs,
  private val uiState: () -> UiState,
  private val inputConnection: () -> InputConnection?,
  private val collapseEmoji: () -> Unit,
  private val editorInfo: () -> EditorInfo? = { null },
  private val historyAllowed: () -> Boolean = { true },
) : Closeable {
  // panel and list are set from outside; onPasteLongClick does nothing while panel is null.
  var panel: View? = null
  var list: ListView? = null
  var onPanelShown: ((View) -> Unit)? = null
  // A single thread serializes every store access, so the store.close queued by close runs after
  // saves and reads already queued.
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private val capture = ClipboardCapture(context)
  private val thumbnails = ClipThumbnailLoader(store.images, io, main)
  // At most 6 pages (240 rows) stay cached; an evicted page is fetched again when getView binds
  // one of its rows and finds no item.
  private val pages = LruCache<Int, List<ClipPreview>>(6)
  // Page offsets with a read in flight, so rebinding still-loading rows does not queue duplicate
  // reads.
  private val pending = mutableSetOf<Int>()
  private val adapter = HistoryAdapter()
  private var total = 0
  private var target: InputConnection? = null
  private var targetEditor: EditorInfo? = null
  // Bumped by collapse and reload; each background task captures it, and valid rejects a posted
  // result once it has moved on.
  private var generation = 0L
  // Volatile because the io thread reads it inside captureFromSystem's task.
  @Volatile private var closed = false
  val listener = ClipboardManager.OnPrimaryClipChangedListener { captureFromSystem() }

  fun collapse() {
    // Bumping first makes every pending reload, loadPage and paste result fail valid and be
    // dropped.
    generation += 1
    target = null
    targetEditor = null
    panel?.visibility = View.GONE
    list?.adapter = null
    pages.evictAll()
    pending.clear()
    total = 0
  }

  // Pastes the live system clip directly, bypassing the stored history.
  fun onPasteClick() {
    if (closed) return
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    val clip = runCatching { clipboardManager.primaryClip }.getOrNull() ?: return
    if (clip.itemCount == 0) return
    val item = clip.getItemAt(0)
    // URI clips skip the text path: images go through commitContent, and any other URI falls back
    // to the editor's own paste action.
    item.uri?.let { uri ->
      if (uiState() is UiState.Recording || !historyAllowed()) return
      if (clip.description.hasMimeType("image/*")) {
        // Takes the first concrete image type, e.g. image/png among several declared types.
        val mime = (0 until clip.description.mimeTypeCount)
          .map { clip.description.getMimeType(it) }
          .firstOrNull { it.startsWith("image/") } ?: return
        val committed = editorInfo()?.contentMimeTypes
          ?.firstOrNull { ClipDescription.compareMimeTypes(mime, it) }
          ?.let {
            runCatching {
              inputConnection()?.commitContent(
                InputContentInfo(
                  item.uri!!,
                  ClipDescription("圖片", arrayOf(mime)),
                  null,
                ),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION,
                null,
              ) == true
            }.getOrDefault(false)
          } == true
        if (!committed) notice(R.string.clipboard_image_paste_failed)
        return
      }
      inputConnection()?.performContextMenuAction(android.R.id.paste)
      return
    }
    val text = clipboard() ?: return
    // The sensitivity flag in text.second is not used here; only the text and the UI state are
    // handed to decidePaste.
    if (decidePaste(uiState(), text.first) != PasteGate.Paste) return
    inputConnection()?.commitText(text.first, 1)
  }

  // Always returns true, so the long press is consumed even when the panel does not open; a long
  // press on a visible panel closes it.
  fun onPasteLongClick(): Boolean {
    if (uiState() is UiState.Recording || closed) return true
    if (!historyAllowed()) return true
    val panel = panel
    if (panel?.visibility == View.VISIBLE) {
      collapse()
      return true
    }
    val root = panel ?: return true
    val conn = inputConnection() ?: return true
    // Captured so valid can require the same connection and editor later; switching fields makes
    // pending results stale.
    target = conn
    targetEditor = editorInfo()
    root.findViewById<View>(R.id.clip_manage)?.setOnClickListener {
      collapse()
      context.startActivity(
        Intent(context, ClipboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
    collapseEmoji()
    root.visibility = View.VISIBLE
    // The adapter is attached before reload so that its notifyDataSetChanged calls reach the list.
    list?.adapter = adapter
    onPanelShown?.invoke(root)
    reload()
    return true
  }

  fun captureFromSystem() {
    // historyAllowed is false in a password field, where nothing is recorded.
    if (closed || !prefs.isClipboardHistoryEnabled || !historyAllowed()) return
    // The snapshot is taken on the calling thread, and only saving moves to io.
    val snapshot = runCatching { capture.snapshot() }.getOrNull() ?: return
    io.execute {
      val ok = runCatching {
        // History enablement is checked before the snapshot, again here, and through the predicate
        // handed to save, so disabling it while work is queued stops the save.
        if (!closed && prefs.isClipboardHistoryEnabled) {
          capture.save(snapshot, store) { !closed && prefs.isClipboardHistoryEnabled }
          ClipboardOcrQueue.schedule(context)
        }
      }.isSuccess
      main.post {
        if (closed) return@post
        // A successful save refreshes an open panel so the new clip appears in it.
        if (!ok) notice(R.string.clipboard_store_failed) else if (panel?.visibility == View.VISIBLE) reload()
      }
    }
  }

  // Background results only apply while the panel is still shown for the same editor and generation.
  private fun valid(expected: Long) =
    !closed &&
      generation == expected &&
      panel?.visibility == View.VISIBLE &&
      target != null &&
      inputConnection() === target &&
      editorInfo() === targetEditor &&
      historyAllowed()

  private fun reload() {
    // The view is emptied right away, then filled once the count arrives.
    val expected = ++generation
    pages.evictAll()
    pending.clear()
    total = 0
    adapter.notifyDataSetChanged()
    io.execute {
      val result = runCatching { store.count() }
      main.post {
        if (!valid(expected)) return@post
        if (result.isFailure) {
          notice(R.string.clipboard_read_failed)
          collapse()
          return@post
        }
        // The count is a Long, so it is clamped before conversion: 3000000000 becomes 2147483647
        // instead of wrapping to a negative value.
        total = result.getOrThrow().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        adapter.notifyDataSetChanged()
        if (total == 0) {
          notice(R.string.clipboard_empty)
          collapse()
        }
      }
    }
  }

  private fun loadPage(offset: Int) {
    // add returns false when the offset is already pending, which blocks a second read of the same
    // page.
    if (!pending.add(offset) || closed) return
    val expected = generation
    io.execute {
      val result = runCatching { store.page(offset) }
      main.post {
        if (!valid(expected)) return@post
        pending.remove(offset)
        if (result.isFailure) {
          notice(R.string.clipboard_read_failed)
          collapse()
          return@post
        }
        // The adapter indexes this list by position % 40.
        pages.put(offset, result.getOrThrow())
        adapter.notifyDataSetChanged()
      }
    }
  }

  // The item and its text are read on io and the commit happens on main; the panel always
  // collapses afterwards, whether the paste succeeded or failed.
  private fun paste(id: Long) {
    val expected = generation
    val active = target ?: return
    io.execute {
      val input = runCatching {
        val item = store.item(id) ?: error("Missing clipboard")
        // Text is fetched only for "text" rows; other non-image kinds carry null and reach the
        // paste-failed notice.
        item to if (item.kind == "text") store.text(id) else null
      }
      main.post {
        if (!valid(expected) || uiState() is UiState.Recording) return@post
        val resolved = input.getOrNull()
        val committed = runCatching {
          when (resolved?.first?.kind) {
            "image" -> resolved!!.first.let { item ->
              targetEditor?.contentMimeTypes.orEmpty().any {
                // An image row is committed only if the target editor declared a matching content
                // type, using a read-permission grant on the store's URI.
                ClipDescription.compareMimeTypes(item.mime ?: "", it)
              } && active.commitContent(
                InputContentInfo(
                  store.images.uri(item.asset!!),
                  ClipDescription("剪貼簿圖片", arrayOf(item.mime!!)),
                  null,
                ),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION,
                null,
              )
            }
            else -> resolved?.second?.let { active.commitText(it, 1) } ?: false
          }
        }
        // A missing item, a thrown exception, a false commit and an unsupported kind all end here.
        if (committed.getOrNull() != true) {
          notice(if (resolved?.first?.kind == "image") R.string.clipboard_image_paste_failed else R.string.clipboard_paste_failed)
        }
        collapse()
      }
    }
  }

  private fun clipboard(): Pair<String, Boolean>? {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val data = manager.primaryClip ?: return null
    if (data.itemCount == 0) return null
    // Non-text items are coerced to text, and an empty result counts as no clip.
    val text = data.getItemAt(0).coerceToText(context)?.toString()?.takeIf { it.isNotEmpty() } ?: return null
    // The sensitivity flag comes from the clip description extras and is false when the extras are
    // absent.
    val sensitive = data.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true
    return text to sensitive
  }

  private fun notice(messageId: Int) {
    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
  }

  override fun close() {
    // Repeated calls return at once, so the store is closed at most once.
    if (closed) return
    closed = true
    collapse()
    thumbnails.close()
    // shutdown still lets this queued close run after earlier tasks, but rejects new submissions.
    io.execute { store.close() }
    io.shutdown()
  }

  private inner class HistoryAdapter : BaseAdapter() {
    override fun getCount() = total

    // Rows are cached in pages of 40, keyed by the page's first position.
    override fun getItem(position: Int): ClipPreview? {
      // Position 87 maps to offset 80 and index 7.
      val offset = position / 40 * 40
      return pages.get(offset)?.getOrNull(position % 40)
    }

    /**
     * Rows that are not loaded report -1.
     */
    override fun getItemId(position: Int) = getItem(position)?.id ?: -1L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      // Recycled rows keep their child order: 0 is the time, 1 is the body and 2 is the image,
      // which the getChildAt calls below rely on.
      val row = convertView as? LinearLayout ?: LinearLayout(context).apply {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setBackgroundResource(R.drawable.ime_key_bg)
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
        addView(TextView(context).apply {
          textSize = 12f
          setTextColor(context.getColor(R.color.ime_text))
        })
        addView(TextView(context).apply {
          textSize = 14f
          maxLines = 2
          ellipsize = TextUtils.TruncateAt.END
          setTextColor(context.getColor(R.color.ime_text))
        })
        addView(
          ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_START },
          LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (80 * resources.displayMetrics.density).toInt(),
          ),
        )
      }
      val item = getItem(position)
      val time = row.getChildAt(0) as TextView
      time.text = item?.let {
        val previous = if (position == 0) null else getItem(position - 1)
        // The day label appears unless the previous row is loaded and on the same day, so the
        // first row of a page whose previous page is uncached also gets a label.
        val divider = if (previous != null && previous.day == it.day) "" else clipboardDayLabel(it.day) + "\n"
        // A favorite copied 3 times reads "★ " + time + " · 3 次".
        divider + (if (it.favorite) "★ " else "") + clipboardTime(it.lastAt) +
          if (it.copies > 1) " · ${it.copies} 次" else ""
      }.orEmpty()
      val body = row.getChildAt(1) as TextView
      body.text = item?.let {
        if (it.kind == "image") {
          "圖片 · 長按預覽／管理"
        } else {
          it.text
        }
      } ?: context.getString(R.string.clipboard_loading)
      val image = row.getChildAt(2) as ImageView
      image.visibility = if (item?.kind == "image") View.VISIBLE else View.GONE
      // bind is called for every row, with a null asset for text or unloaded rows, so a recycled
      // row is always rebound.
      thumbnails.bind(image, item?.asset)
      // Unloaded rows are disabled and get null click and long-click listeners.
      row.isEnabled = item != null
      row.setOnClickListener(item?.let { clip -> View.OnClickListener { paste(clip.id) } })
      row.setOnLongClickListener(item?.let { clip ->
        View.OnLongClickListener {
          collapse()
          context.startActivity(
            Intent(context, ClipboardActivity::class.java)
              .putExtra("clip_id", clip.id)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
          true
        }
      })
      // Binding an unloaded row starts its page load; the result notifies the adapter, which
      // rebinds the row with data.
      if (item == null) loadPage(position / 40 * 40)
      return row
    }
  }
}
