/*
 * Shows the stored clipboard history as a paged, filterable list, with preview, favourite, share,
 * copy, image export and delete actions. Every store call runs on the single-thread `io` executor,
 * and each result is posted back to `main`. Each background task captures the current `generation`
 * as a ticket, and `valid` drops the result once a newer reload or `onDestroy` has bumped that
 * counter. `reload` only fetches the row count. `Entries.getView` then asks `loadPage` for each
 * missing 40-row page as rows scroll into view. `workRefresh` polls OCR and tool work and reloads
 * once when that work ends.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import hk.ixbenex.voiceime.clipboard.ClipThumbnailLoader
import hk.ixbenex.voiceime.clipboard.ClipboardOcrQueue
import hk.ixbenex.voiceime.clipboard.ClipboardToolsUi
import hk.ixbenex.voiceime.clipboard.ZoomImageView
import hk.ixbenex.voiceime.ime.clipboardDayLabel
import hk.ixbenex.voiceime.ime.clipboardTime
import hk.ixbenex.voiceime.pref.ClipFilter
import hk.ixbenex.voiceime.pref.ClipPreview
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.ImePrefs

import java.io.FileInputStream
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ClipboardActivity : Activity() {
    /**
     * A single thread, so store calls run one at a time in submission order; `onDestroy` relies on
     * this to queue `store.close` after any pending work.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var store: ClipboardStore
    private lateinit var tools: ClipboardToolsUi
    private lateinit var thumbs: ClipThumbnailLoader
    private lateinit var list: ListView
    private lateinit var status: TextView
    private val adapter = Entries()
    // Rows are loaded in pages of 40, keyed by the offset of their first row.
    private val pages = LruCache<Int, List<ClipPreview>>(6)
    /**
     * Page offsets that have a request in flight, so repeated `getView` calls for unloaded rows
     * start only one query per page.
     */
    private val pending = linkedSetOf<Int>()
    /**
     * Bumped by `reload`, by each search edit and by `onDestroy`; background callbacks compare it
     * with the value they captured.
     */
    private var generation = 0L
    /**
     * Row count for the active filter; it stays 0 until the count query returns, so the list is
     * empty while loading.
     */
    private var total = 0
    private var filter = ClipFilter(pinnedFirst = true)
    /**
     * Ids checked in multi-select; cleared on every reload because the rows may change.
     */
    private val selected = linkedSetOf<Long>()
    private var selecting = false
    /**
     * Id of the image whose save-as picker is open, or -1; it is kept in the saved state so
     * `onActivityResult` still finds it after recreation.
     */
    private var exportId = -1L
    /**
     * The open preview dialog; it is dismissed before a new one is shown and when a delete is
     * confirmed.
     */
    private var preview: AlertDialog? = null
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_clipboard)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true; isAppearanceLightNavigationBars = true
        }
        val root = findViewById<View>(R.id.clipboard_root)
        // The decor no longer fits system windows, so the root is padded by the system bars,
        // cutout and keyboard insets plus 12dp; for example, a 48px status bar at density 2 gives
        // a top padding of 48 + 24 = 72px.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val cutout = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
            val pad = dp(12); view.setPadding(cutout.left + pad, cutout.top + pad, cutout.right + pad, cutout.bottom + pad); insets
        }
        ViewCompat.requestApplyInsets(root)
        store = ClipboardStore(this)
        // The tools' refresh callback reloads and also starts the `workRefresh` polling, so the
        // list refreshes again when the tool work finishes.
        tools = ClipboardToolsUi(this, store, io, { reload(); main.post(workRefresh) }, ::notice)
        thumbs = ClipThumbnailLoader(store.images, io, main)
        list = findViewById(R.id.clipboard_entries); status = findViewById(R.id.clipboard_status)
        list.adapter = adapter
        // Missing keys restore an empty search, a null kind and day, and false flags.
        filter = ClipFilter(state?.getString("search").orEmpty(), state?.getString("kind"), state?.getString("day"), state?.getBoolean("unknown") == true, state?.getBoolean("favorites") == true, pinnedFirst = true)
        exportId = state?.getLong("export", -1L) ?: -1L
        findViewById<Button>(R.id.clipboard_back).setOnClickListener { finish() }
        findViewById<View>(R.id.clipboard_tools).setOnClickListener { tools.menu() }
        val prefs = ImePrefs(this)
        findViewById<SwitchCompat>(R.id.clipboard_recording).apply {
            isChecked = prefs.isClipboardHistoryEnabled
            // Only the status line is rewritten; the list is not reloaded.
            setOnCheckedChangeListener { _, enabled -> prefs.isClipboardHistoryEnabled = enabled; updateStatus() }
        }
        findViewById<EditText>(R.id.clipboard_search).apply {
            // The text is set before the watcher is attached, so restoring a saved search does not
            // start a query.
            setText(filter.search)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) = Unit
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence, start: Int, before: Int, count: Int) {
                    // The list is emptied and the generation bumped at once, so pages still
                    // loading are discarded. The query itself is debounced: each keystroke cancels
                    // the queued `searchLater` and reschedules it 200 ms later, so fast typing
                    // causes a single reload.
                    filter = filter.copy(search = value.toString()); generation++; pages.evictAll(); pending.clear(); total = 0; adapter.notifyDataSetChanged(); selected.clear(); main.removeCallbacks(searchLater); main.postDelayed(searchLater, 200L)
                }
            })
        }
        findViewById<Spinner>(R.id.clipboard_kind).apply {
            // Index 0 and index 3 both map to a null kind; index 3 differs only in setting
            // `favoritesOnly`.
            val values = listOf("全部", "文字", "圖片", "收藏"); val kinds = listOf(null, "text", "image", null)
            adapter = ArrayAdapter(this@ClipboardActivity, android.R.layout.simple_spinner_dropdown_item, values)
            // A null kind gives index 0, and an unknown kind gives -1, which is raised to 0.
            setSelection(if (filter.favoritesOnly) 3 else kinds.indexOf(filter.kind).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                    // Comparing with the current filter makes a callback for the already active
                    // choice a no-op, so no extra reload happens.
                    val newKind = kinds[index]; if (newKind != filter.kind || filter.favoritesOnly != (index == 3)) { filter = filter.copy(kind = newKind, favoritesOnly = index == 3); reload() }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        findViewById<Button>(R.id.clipboard_date).setOnClickListener { dates() }
        // Toggling selection mode either way empties the selection.
        findViewById<Button>(R.id.clipboard_select).setOnClickListener { selecting = !selecting; selected.clear(); adapter.notifyDataSetChanged(); updateStatus() }
        findViewById<Button>(R.id.clipboard_delete_selected).setOnClickListener {
            val ids = selected.toList(); if (ids.isNotEmpty()) confirmDelete(ids.size.toLong()) { store.delete(ids) }
        }
        findViewById<Button>(R.id.clipboard_delete_filtered).setOnClickListener {
            // The confirmation shows the last loaded total, while the delete runs on the filter
            // captured at click time.
            val active = filter; val known = total; if (known > 0) confirmDelete(known.toLong()) { store.delete(active) }
        }
        // Only a fresh launch honours `clip_id`; after recreation the value is -1, so the preview
        // is not reopened.
        pendingPreviewId = if (state == null) intent.getLongExtra("clip_id", -1L) else -1L
        reload()
    }
    override fun onNewIntent(newIntent: Intent) {
        // The new id is consumed by the success branch of `reload`.
        super.onNewIntent(newIntent); setIntent(newIntent); pendingPreviewId = newIntent.getLongExtra("clip_id", -1L); reload()
    }
    private var resumedOnce = false
    private val searchLater = Runnable { reload() }
    override fun onResume() {
        super.onResume()
        // The first `onResume` follows `onCreate`, which has already reloaded, so only later
        // resumes reload.
        if (resumedOnce) reload() else resumedOnce = true
        ClipboardOcrQueue.schedule(applicationContext)
        // Removing any queued run first keeps a single polling chain alive.
        main.removeCallbacks(workRefresh); main.post(workRefresh)
    }
    private var watchingWork = false
    private val workRefresh = object : Runnable {
        override fun run() {
            if (isDestroyed || isFinishing) return
            val busy = ClipboardOcrQueue.isRunning || ClipboardToolsUi.isBusy
            // While work is busy, it checks again every second. `watchingWork` records that busy
            // was seen, so the move to idle reloads exactly once. That reload is skipped in
            // multi-select, because reloading clears the selection.
            if (busy) { watchingWork = true; main.postDelayed(this, 1000L) }
            else if (watchingWork) { watchingWork = false; if (!selecting) reload() }
        }
    }
    private fun dates() {
        AlertDialog.Builder(this).setTitle("日期").setItems(arrayOf("全部日期", "選擇日期", "日期不詳")) { _, which ->
            when (which) {
                0 -> { filter = filter.copy(day = null, unknownDay = false); reload() }
                2 -> { filter = filter.copy(day = null, unknownDay = true); reload() }
                else -> {
                    // `LocalDate.parse` throws on a null or malformed day; `runCatching` turns
                    // that into today's date.
                    val day = runCatching { LocalDate.parse(filter.day) }.getOrDefault(LocalDate.now())
                    // `DatePickerDialog` months start at 0, hence the -1 here and the +1 in the
                    // callback; for example, 5 March is passed as month 2.
                    DatePickerDialog(this, { _, year, month, dialogDay ->
                        filter = filter.copy(day = LocalDate.of(year, month + 1, dialogDay).toString(), unknownDay = false); reload()
                    }, day.year, day.monthValue - 1, day.dayOfMonth).show()
                }
            }
        }.show()
    }
    private var pendingPreviewId = -1L
    private fun reload() {
        // The captured ticket and filter tie the count result to this request.
        if (isDestroyed) return; generation++; val ticket = generation; val active = filter
        pages.evictAll(); pending.clear(); total = 0; selected.clear(); adapter.notifyDataSetChanged(); status.text = "載入中…"
        // `recoverImages` runs before counting. The Long count is clamped to `Int.MAX_VALUE`
        // because the adapter count is an Int.
        io.execute { val result = runCatching { store.recoverImages(); store.count(active).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }; main.post {
            if (!valid(ticket)) return@post; result.onSuccess { total = it; adapter.notifyDataSetChanged(); list.setSelection(0); updateStatus()
                // The pending preview id is reset before opening, so later reloads do not open it
                // again.
                val preview = pendingPreviewId; if (preview > 0) { pendingPreviewId = -1; open(preview) } }
            result.onFailure { status.text = getString(R.string.clipboard_read_failed) }
        } }
    }
    /**
     * A result is used only while the activity is alive and no newer reload or destroy has
     * happened since the ticket was taken.
     */
    private fun valid(ticket: Long) = !isDestroyed && !isFinishing && generation == ticket
    private fun loadPage(offset: Int) {
        // `pending.add` returns false for an offset already requested, which ends the call.
        if (!pending.add(offset)) return; val ticket = generation; val active = filter
        io.execute { val result = runCatching { store.page(active, offset, 40) }; main.post {
            // Stale results leave `pending` alone; `reload` has already cleared it. Valid results
            // remove the offset whether the query succeeded or failed.
            if (!valid(ticket)) return@post; pending.remove(offset); result.onSuccess { pages.put(offset, it); adapter.notifyDataSetChanged() }
            result.onFailure { status.text = getString(R.string.clipboard_read_failed) }
        } }
    }
    private fun updateStatus() {
        val paused = if (ImePrefs(this).isClipboardHistoryEnabled) "" else "已暫停記錄 · "
        // The status line combines the paused prefix, the total, and either the selected count or
        // the usage hint.
        status.text = getString(R.string.clipboard_summary, paused, total, if (selecting) getString(R.string.clipboard_selected_count, selected.size) else "點按預覽，長按多選")
        findViewById<Button>(R.id.clipboard_date).text = if (filter.unknownDay) "日期不詳" else filter.day ?: "全部日期"
        findViewById<Button>(R.id.clipboard_select).text = if (selecting) "取消多選" else "多選"
        findViewById<Button>(R.id.clipboard_delete_selected).isEnabled = selected.isNotEmpty()
        // Delete-by-filter is enabled only after the count has returned a non-zero total.
        findViewById<Button>(R.id.clipboard_delete_filtered).isEnabled = total > 0
    }
    private fun confirmDelete(count: Long, operation: () -> Unit) {
        AlertDialog.Builder(this).setTitle("刪除 $count 筆歷史？")
            .setMessage("刪除後無法還原。沒有其他歷史引用的圖片原檔亦會移除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("刪除") { _, _ ->
                preview?.dismiss()
                // The delete runs on `io`. On success it reloads, checking only `isDestroyed` and
                // not a ticket.
                io.execute { val result = runCatching(operation); main.post { if (!isDestroyed) { result.onSuccess { reload() }; result.onFailure { notice("未能完成刪除，請重試") } } } }
            }.show()
    }
    private fun open(id: Long) {
        // Hides the keyboard opened by the search box. The ticket drops the preview if the list
        // reloads before the item finishes loading.
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(list.windowToken, 0); val ticket = generation
        io.execute { val loaded = runCatching {
            val item = store.item(id) ?: error("Missing clip")
            // Text rows read their stored text, other kinds read OCR text; a null value drives the
            // recognise button label and the hidden copy button below.
            val text = if (item.kind == "text") store.text(id) else store.ocrText(id)
            Triple(item, text, item.asset?.let { store.images.thumbnail(it, 2048) })
        }; main.post {
            if (!valid(ticket)) return@post
            val value = loaded.getOrNull(); if (value == null) { notice(getString(R.string.clipboard_read_failed)); return@post }
            val (item, text, bitmap) = value
            val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
            // The toggle uses `item.favorite` as it was when the preview opened. On success it
            // closes the preview and reloads, so the list shows the new state.
            box.addView(Button(this).apply { setText(if (item.favorite) "★ 取消收藏" else "☆ 收藏／釘選"); setOnClickListener { io.execute { val save = runCatching { store.setFavorite(id, !item.favorite) }; main.post { if (isDestroyed || isFinishing) return@post; save.onSuccess { preview?.dismiss(); reload() }; save.onFailure { notice("未能更改收藏") } } } } })
            // The viewer height is the smaller of 280dp and a third of the screen; for example, on
            // a 2400px screen at density 3 that is min(840, 800) = 800px.
            if (item.kind == "image") { val zoom = ZoomImageView(this); box.addView(zoom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, minOf(dp(280), resources.displayMetrics.heightPixels / 3))); if (bitmap != null) zoom.show(bitmap) else box.addView(TextView(this).apply { setText("圖片未能載入") })
                box.addView(Button(this).apply { setText(if (text == null) "擷取圖片文字（離線）" else "重新擷取圖片文字"); setOnClickListener {
                    // After recognition, `open(id)` rebuilds the preview with the new text, and
                    // `open` dismisses the old dialog.
                    tools.recognize(item.asset!!) { open(id) }
                } })
                // An empty string means recognition ran and found nothing, while null means it
                // never ran.
                if (text != null) box.addView(TextView(this).apply { setText(text.ifEmpty { "未辨識到文字" }); setTextIsSelectable(true) })
                if (!text.isNullOrBlank()) box.addView(Button(this).apply { setText("複製圖片文字"); setOnClickListener {
                    runCatching { getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("圖片文字", text)) }.onSuccess { notice("已複製圖片文字") }.onFailure { notice("未能複製圖片文字") }
                } })
            } else box.addView(ScrollView(this).apply { addView(TextView(this@ClipboardActivity).apply { setText(text); textSize = 16f; setTextIsSelectable(true) }) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, minOf(dp(280), resources.displayMetrics.heightPixels / 3)))
            box.addView(Button(this).apply { setText("分享"); setOnClickListener { share(item, text) } })
            if (item.kind == "image") box.addView(Button(this).apply { setText("另存圖片"); setOnClickListener {
                // `exportId` is set before the picker starts; request code 71 is matched in
                // `onActivityResult`.
                exportId = item.id
                runCatching { this@ClipboardActivity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply { type = item.mime; addCategory(Intent.CATEGORY_OPENABLE); putExtra(Intent.EXTRA_TITLE, item.asset) }, 71) }.onFailure { notice("未能開啟儲存位置") }
            } })
            preview?.dismiss(); preview = AlertDialog.Builder(this).setTitle("${clipboardDayLabel(item.day)} ${clipboardTime(item.lastAt)} · ${item.copies} 次").setView(ScrollView(this).apply { addView(box) }).setNegativeButton("關閉", null)
                .setNeutralButton("刪除") { _, _ -> confirmDelete(1L) { store.delete(listOf(id)) } }
                .setPositiveButton("複製") { _, _ ->
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    // Images are copied as a content URI from `store.images.uri`, and text as
                    // plain text.
                    runCatching { clipboard.setPrimaryClip(if (item.kind == "image") ClipData.newUri(contentResolver, "圖片", store.images.uri(item.asset!!)) else ClipData.newPlainText("文字", text)) }
                        .onSuccess { notice("已複製，可返回原 App 貼上") }
                        .onFailure { notice("未能複製，可返回鍵盤由歷史直接貼上") }
                }.show()
        } }
    }
    private fun share(item: ClipPreview, text: String?) {
        val send = Intent(Intent.ACTION_SEND)
        // The image URI goes both in `EXTRA_STREAM` and in `clipData`, together with the
        // read-grant flag, so the receiving app can open it.
        if (item.kind == "image") { val uri = store.images.uri(item.asset!!); send.type = item.mime; send.putExtra(Intent.EXTRA_STREAM, uri); send.clipData = ClipData.newUri(contentResolver, "圖片", uri); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        else { send.type = "text/plain"; send.putExtra(Intent.EXTRA_TEXT, text) }
        val result = runCatching {
            startActivity(Intent.createChooser(send, "分享剪貼內容"))
        }
        result.onFailure { notice("未能開啟分享") }
    }
    @Deprecated("Platform activity result is used for API 26 compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The tools see every result first and return true when they consumed it.
        if (tools.handleResult(requestCode, resultCode, data)) return
        val uri = data?.data ?: return; if (requestCode != 71 || resultCode != RESULT_OK) return
        val id = exportId; io.execute { val result = runCatching {
            val item = store.item(id) ?: error("Missing image")
            // Mode "wt" truncates an existing document. A null output stream raises an error,
            // which shows the failure toast.
            FileInputStream(store.images.file(item.asset!!)).use { input -> contentResolver.openOutputStream(uri, "wt")?.use { input.copyTo(it) } ?: error("Cannot save image") }
        }; main.post { if (!isDestroyed) notice(if (result.isSuccess) "圖片已儲存" else "未能儲存圖片") } }
    }
    fun notice(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("search", filter.search); outState.putString("kind", filter.kind); outState.putString("day", filter.day); outState.putBoolean("unknown", filter.unknownDay); outState.putBoolean("favorites", filter.favoritesOnly); outState.putLong("export", exportId) }
    /**
     * The bumped generation invalidates every callback already posted. `store.close` queues behind
     * the pending `io` work, and `shutdown` lets that work finish but accepts no new tasks.
     */
    override fun onDestroy() { generation++; main.removeCallbacks(searchLater); main.removeCallbacks(workRefresh); preview?.dismiss(); tools.close(); thumbs.close(); io.execute { store.close() }; io.shutdown(); super.onDestroy() }
    private inner class Entries : BaseAdapter() {
        /**
         * A row maps to its page and index; for example, position 85 reads index 5 of page 80.
         * `getItem` is null when that page is not cached.
         */
        override fun getCount() = total; override fun getItem(position: Int): ClipPreview? = pages.get(position / 40 * 40)?.getOrNull(position % 40); override fun getItemId(position: Int) = getItem(position)?.id ?: -1L
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            // Rows built here have three children, read back by index below: a header, the text
            // and a thumbnail.
            val row = view as? LinearLayout ?: LinearLayout(this@ClipboardActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(10), dp(8), dp(10)); addView(TextView(context).apply { textSize = 13f }); addView(TextView(context).apply { textSize = 16f; maxLines = 3; ellipsize = TextUtils.TruncateAt.END }); addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_START }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(100))) }
            val item = getItem(position); val checked = selected.contains(item?.id)
            (row.getChildAt(0) as TextView).text = item?.let { "${if (selecting) if (checked) "☑ " else "☐ " else ""}${if (position == 0 || getItem(position - 1) == null || getItem(position - 1)?.day != it.day) "${clipboardDayLabel(it.day)}\n" else ""}${if (it.favorite) "★ " else ""}${clipboardTime(it.lastAt)} · ${it.copies} 次" } ?: "載入中…"
            (row.getChildAt(1) as TextView).text = item?.let { if (it.kind == "image") "圖片" else it.text }.orEmpty()
            // `bind` gets the current asset, null for text or unloaded rows, every time the row
            // view is reused.
            val image = row.getChildAt(2) as ImageView; image.visibility = if (item?.kind == "image") View.VISIBLE else View.GONE; thumbs.bind(image, item?.asset)
            // In selection mode a tap toggles the id; otherwise it opens the preview. Unloaded
            // rows ignore taps.
            row.isEnabled = item != null; row.setOnClickListener { item?.let { if (selecting) { if (!selected.add(it.id)) selected.remove(it.id); notifyDataSetChanged(); updateStatus() } else open(it.id) } }
            // A long press enters selection mode with this row checked, and returning true
            // consumes the press.
            row.setOnLongClickListener { item?.let { selecting = true; selected.add(it.id); notifyDataSetChanged(); updateStatus() }; true }
            // An unloaded row requests its page; `pending` stops duplicate requests for the same
            // page.
            if (item == null) loadPage(position / 40 * 40); return row
        }
    }
}
