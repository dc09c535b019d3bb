/*
 * Keeps clipboard history in SQLite at schema version 3. A fresh install gets the base tables,
 * then the timeline and management columns, so it ends with the same schema as an upgraded one.
 * Each time the database is opened, clips still stored as a JSON string array in legacy shared
 * preferences are copied into the clips table. A metadata row records that this import happened,
 * so it runs only once.
 */
package hk.ixbenex.voiceime.pref

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

internal class ClipboardDatabase(private val context: Context, name: String, private val legacyPrefsName: String) : SQLiteOpenHelper(context, name, null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE clips (id INTEGER PRIMARY KEY AUTOINCREMENT, fingerprint TEXT NOT NULL, body TEXT NOT NULL)")
        db.execSQL("CREATE INDEX clips_fingerprint ON clips(fingerprint)")
        db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, value TEXT NOT NULL)")
        addTimeline(db)
        addManagement(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The steps are cumulative and run in order: a version-1 database gets the timeline
        // columns and then the management columns, while a version-2 database gets only the
        // management columns.
        if (oldVersion < 2) addTimeline(db)
        if (oldVersion < 3) addManagement(db)
    }

    private fun addManagement(db: SQLiteDatabase) { db.execSQL("ALTER TABLE clips ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE clips ADD COLUMN ocr_body TEXT"); db.execSQL("CREATE INDEX clips_favorite ON clips(favorite)") }
    /**
     * Rows added before this step, and legacy imports that name no day, keep day NULL. onOpen's
     * duplicate delete matches only those rows.
     */
    private fun addTimeline(db: SQLiteDatabase) { db.execSQL("ALTER TABLE clips ADD COLUMN kind TEXT NOT NULL DEFAULT 'text'"); db.execSQL("ALTER TABLE clips ADD COLUMN day TEXT"); db.execSQL("ALTER TABLE clips ADD COLUMN first_at INTEGER"); db.execSQL("ALTER TABLE clips ADD COLUMN last_at INTEGER"); db.execSQL("ALTER TABLE clips ADD COLUMN copies INTEGER NOT NULL DEFAULT 1"); db.execSQL("ALTER TABLE clips ADD COLUMN source_event INTEGER NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE clips ADD COLUMN asset TEXT"); db.execSQL("ALTER TABLE clips ADD COLUMN mime TEXT"); db.execSQL("CREATE INDEX clips_timeline ON clips(day DESC,last_at DESC,id DESC)"); db.execSQL("CREATE INDEX clips_asset ON clips(asset)") }
    /**
     * commit() writes synchronously, so the legacy key is gone before this returns.
     */
    fun clearLegacy() { context.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE).edit().remove("items").commit() }

    // Moves clips kept in the legacy shared preferences into the database once.
    override fun onOpen(db: SQLiteDatabase) {
        val prefs = context.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)
        val raw = prefs.getString("items", null) ?: return
        val items = runCatching { JSONArray(raw) }.getOrNull() ?: return
        // Entries that are not strings are skipped here. The size check after the transaction
        // depends on this.
        val texts = (0 until items.length()).mapNotNull { items.opt(it) as? String }
        db.beginTransaction()
        try {
            // onOpen runs on every open, so the 'legacy' metadata row is what stops the import
            // from repeating once it has succeeded.
            if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM metadata WHERE name='legacy'", null) <= 0) {
                // Walking the array in reverse gives its first element the highest id. For
                // example, ["b","a"] inserts "a" as id 1 and then "b" as id 2. An undated row with
                // the same body is deleted first, so duplicates collapse.
                texts.asReversed().forEach { text -> db.execSQL("DELETE FROM clips WHERE day IS NULL AND body=?", arrayOf(text)); db.execSQL("INSERT INTO clips(fingerprint,body) VALUES(?,?)", arrayOf(clipboardFingerprint(text), text)) }
                db.execSQL("INSERT INTO metadata(name,value) VALUES('legacy','1')")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The key is removed only when every entry was a string. If any entry was skipped, the key
        // stays, and the metadata row still blocks a second import.
        if (texts.size == items.length()) prefs.edit().remove("items").commit()
    }
}
