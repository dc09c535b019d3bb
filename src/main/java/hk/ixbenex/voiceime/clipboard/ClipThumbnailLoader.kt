/*
 * Binds clipboard image thumbnails to list rows. A cached bitmap shows at once; otherwise the
 * thumbnail is read on the caller's io executor and set on main only if the row still wants that
 * asset, since list rows are recycled. After close nothing more is submitted or delivered.
 */
package hk.ixbenex.voiceime.clipboard

import android.graphics.Bitmap
import android.os.Handler
import android.util.LruCache
import android.widget.ImageView
import hk.ixbenex.voiceime.pref.ClipboardImages
import java.util.WeakHashMap
import java.util.concurrent.Executor

class ClipThumbnailLoader(
    private val images: ClipboardImages,
    private val io: Executor,
    private val main: Handler,
) {
    private val cache = LruCache<String, Bitmap>(24)
    /** The asset each row last asked for; only touched on main. */
    private val wanted = WeakHashMap<ImageView, String>()
    /** Assets with a read in flight, so rebinding rows queues one read per asset. */
    private val loading = mutableSetOf<String>()
    @Volatile private var closed = false

    fun bind(view: ImageView, asset: String?) {
        if (asset == null) {
            wanted.remove(view)
            view.setImageDrawable(null)
            return
        }
        wanted[view] = asset
        cache.get(asset)?.let { view.setImageBitmap(it); return }
        view.setImageDrawable(null)
        if (closed || !loading.add(asset)) return
        io.execute {
            val bitmap = if (closed) null else runCatching { images.thumbnail(asset) }.getOrNull()
            main.post {
                loading.remove(asset)
                if (closed || bitmap == null) return@post
                cache.put(asset, bitmap)
                wanted.forEach { (row, want) -> if (want == asset) row.setImageBitmap(bitmap) }
            }
        }
    }

    fun close() {
        closed = true
        wanted.clear()
        cache.evictAll()
    }
}
