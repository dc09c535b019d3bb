/*
 * Drives the clipboard tools dialog: storage stats, zip backup export, merge restore and retrying
 * image OCR. Long work goes through run, which shows a non-cancelable progress dialog and runs the
 * job on the io executor. It then posts the result to the main looper, reports it through notice
 * and refreshes the view through changed. A busy flag shared by all instances allows only one such
 * job at a time. The host activity must pass picker results to handleResult and call close when it
 * goes away.
 */
package hk.ixbenex.voiceime.clipboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import hk.ixbenex.voiceime.pref.ClipboardBackup
import hk.ixbenex.voiceime.pref.ClipboardStore
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 剪貼簿工具：容量統計、備份匯出及合併還原、圖片取字。
 * 資料庫及檔案操作都在背景執行。
 */
class ClipboardToolsUi(
    private val activity: Activity,
    private val store: ClipboardStore,
    private val io: ExecutorService,
    private val changed: () -> Unit,
    private val notice: (String) -> Unit,
) {
    /**
     * Main-thread handler used to touch dialogs and callbacks after background work.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds only the latest progress dialog; it is set and cleared on the main thread.
     */
    private var progress: AlertDialog? = null

    fun menu() {
        AlertDialog.Builder(activity).setTitle("剪貼簿工具")
            .setItems(arrayOf("容量統計", "匯出備份", "合併還原備份", "辨識未處理圖片／重試", "重新載入")) { _, which ->
                when (which) {
                    // Indexes must match the items array: 0 stats, 1 export confirmation, 2 import
                    // picker, 3 OCR retry, anything else reload.
                    0 -> stats(); 1 -> AlertDialog.Builder(activity).setTitle("匯出剪貼簿備份")
                        .setMessage("備份包含文字、圖片、收藏及取字結果，檔案沒有密碼保護。請選擇可信任的儲存位置。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("選擇位置") { _, _ ->
                            pick(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "voice-ime-clipboard-${LocalDate.now()}.zip"), EXPORT)
                        }.show()
                    2 -> pick(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), IMPORT)
                    // Deletes stored ocr-error metadata rows before scheduling the queue.
                    3 -> run("圖片取字", { store.database.delete("metadata", "name LIKE 'ocr-error:%'", null); ClipboardOcrQueue.schedule(activity.applicationContext); "已安排本機圖片取字，完成後可搜尋圖片內文字" })
                    else -> changed()
                }
            }.show()
    }

    /**
     * Not guarded by busy. Stats are read on io, and the dialog is shown only if the activity is
     * still alive.
     */
    fun stats() = io.execute {
        val result = runCatching { store.stats() }
        // The result is captured before posting, so the main thread never touches the database.
        main.post { if (alive()) result.onSuccess { s ->
            AlertDialog.Builder(activity).setTitle("剪貼簿容量")
                .setMessage("合共 ${s.total} 筆\n文字 ${s.texts} 筆 · 圖片 ${s.images} 筆\n收藏 ${s.favorites} 筆\n\n圖片原檔（去重後）：${Formatter.formatShortFileSize(activity, s.imageBytes)}\n資料庫：${Formatter.formatShortFileSize(activity, s.databaseBytes)}\n\n沒有筆數或保存期限限制；清除 App 資料或解除安裝會失去歷史。")
                .setPositiveButton("關閉", null).show()
        }.onFailure { notice("未能讀取容量統計") } }
    }

    /**
     * Returns at once because the blocking recognition runs inside run; completed fires only on
     * success.
     */
    fun recognize(asset: String, completed: () -> Unit) = run("正在本機取字", {
        if (ClipboardOcr.recognize(store, asset).isBlank()) "未辨識到文字，可以重試其他清晰圖片" else "圖片取字完成"
    }, completed)

    /**
     * Returns true for both request codes even when the picker was cancelled, so the caller treats
     * the result as consumed; other codes return false.
     */
    fun handleResult(request: Int, result: Int, data: Intent?): Boolean {
        if (request != EXPORT && request != IMPORT) return false
        val uri = if (result == Activity.RESULT_OK) data?.data else null
        if (uri == null) return true
        if (request == EXPORT) run("正在建立備份", {
            (activity.contentResolver.openOutputStream(uri, "wt") ?: error("未能寫入選定位置")).use {
                ClipboardBackup(activity.applicationContext, store).exportTo(it)
            }
            "剪貼簿備份已儲存"
        }) else AlertDialog.Builder(activity).setTitle("合併還原剪貼簿？")
            .setMessage("先驗證備份，通過才合併。現有資料會保留；同日重複內容不會重複新增，收藏會保留。")
            .setNegativeButton("取消", null).setPositiveButton("驗證並還原") { _, _ ->
                run("正在驗證及還原", {
                    // A null stream falls through to error, which run turns into the generic
                    // failure notice.
                    val changes = activity.contentResolver.openInputStream(uri)?.use {
                        ClipboardBackup(activity.applicationContext, store).restoreFrom(it)
                    } ?: error("未能讀取選定備份")
                    // Starts the OCR queue after merging so that newly added images get
                    // recognized.
                    ClipboardOcrQueue.schedule(activity.applicationContext)
                    "還原完成：新增 ${changes.added} 筆，合併 ${changes.merged} 筆"
                })
            }.show()
        return true
    }

    private fun pick(intent: Intent, request: Int) {
        // startActivityForResult can throw when no picker handles the intent; that becomes a
        // notice.
        runCatching { activity.startActivityForResult(intent, request) }.onFailure { notice("未能開啟文件選擇器") }
    }

    private fun run(title: String, operation: () -> String, completed: () -> Unit = {}) {
        // busy lives in the companion, so this check covers every ClipboardToolsUi instance.
        if (!busy.compareAndSet(false, true)) return notice("另一項剪貼簿工作正在進行")
        progress = AlertDialog.Builder(activity).setTitle(title).setMessage("請稍候，原有歷史會保留。")
            .setCancelable(false).show()
        io.execute {
            // busy is released on the worker thread before posting, so a new job can start even
            // when the activity has died and the post is skipped.
            val result = runCatching(operation); busy.set(false); main.post {
                // When the activity is gone, no dialog is dismissed and no callback runs.
                if (!alive()) return@post
                progress?.dismiss(); progress = null
                result.onSuccess { notice(it); changed(); completed() }
                    .onFailure {
                        // The OCR wording is chosen when the title contains 取字, so both OCR titles
                        // get it.
                        val message = if (title.contains("取字")) "未能完成圖片取字，請重試清晰圖片" else "未能完成，請檢查備份格式、檔案權限及可用空間；現有歷史保留。"
                        notice(message)
                    }
            }
        }
    }

    private fun alive() = !activity.isDestroyed && !activity.isFinishing
    /**
     * Dismisses a visible progress dialog; the host must call it at teardown because run skips
     * dismissal once the activity is destroyed.
     */
    fun close() { progress?.dismiss(); progress = null }
    companion object {
        /**
         * Picker request codes; handleResult recognizes only these two.
         */
        const val EXPORT = 72
        const val IMPORT = 73
        // 同一時間只允許一項剪貼簿工作。
        private val busy = AtomicBoolean(false)
        val isBusy: Boolean get() = busy.get()
    }
}
