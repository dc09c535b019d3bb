/*
 * Stores looked-up characters in one SQLite table, one row per character, with two rank columns,
 * recent and favorite, where 0 means not in that list and a larger value means added later.
 * Writers run inside transaction, create the row with ensure, take the next rank from maximum, and
 * end with prune. page reads either list newest first, 40 rows at a time.
 */
package hk.ixbenex.voiceime.pref

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import hk.ixbenex.voiceime.ime.lookupCharacters
import java.io.Closeable

class LookupHistoryStore(context: Context, name: String = "lookup_history.db") : Closeable {
    private val helper = object : SQLiteOpenHelper(context.applicationContext, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // han is UNIQUE, which ensure relies on to skip characters that already have a row.
            db.execSQL("CREATE TABLE characters (_id INTEGER PRIMARY KEY, han TEXT NOT NULL UNIQUE, recent INTEGER NOT NULL DEFAULT 0, favorite INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX lookup_recent ON characters(recent)")
            db.execSQL("CREATE INDEX lookup_favorite ON characters(favorite)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    fun record(text: String) {
        val characters = lookupCharacters(text)
        if (characters.isEmpty()) return
        transaction { db ->
            var next = maximum(db, "recent")
            // Ranks continue from the current maximum, so later characters in text rank higher:
            // with a maximum of 5, characters A then B get 6 and 7, and a repeated character keeps
            // its last, highest rank.
            characters.forEach { ch ->
                ensure(db, ch)
                db.update("characters", ContentValues().apply { put("recent", ++next) }, "han=?", arrayOf(ch))
            }
            // Only the 200 most recent characters keep a recent rank.
            db.execSQL("UPDATE characters SET recent=0 WHERE recent>0 AND _id NOT IN (SELECT _id FROM characters WHERE recent>0 ORDER BY recent DESC LIMIT 200)")
            prune(db)
        }
    }

    fun setFavorite(character: String, value: Boolean) {
        // Accepts only input that lookupCharacters reads back as exactly that one character.
        require(lookupCharacters(character) == listOf(character))
        transaction { db ->
            if (value) ensure(db, character)
            // The favorite=0 condition keeps the rank of a character that is already a favorite,
            // so marking it again does not move it to the top.
            if (value) db.execSQL("UPDATE characters SET favorite=? WHERE han=? AND favorite=0", arrayOf(maximum(db, "favorite") + 1, character))
            else db.update("characters", ContentValues().apply { put("favorite", 0) }, "han=?", arrayOf(character))
            prune(db)
        }
    }

    fun clearRecent() = transaction { db -> db.execSQL("UPDATE characters SET recent=0"); prune(db) }

    fun page(favorites: Boolean, offset: Int): LookupPage {
        require(offset >= 0)
        val db = helper.readableDatabase
        val column = if (favorites) "favorite" else "recent"
        // offset counts rows, not pages; the LIMIT clause returns at most 40 rows starting there.
        val rows = db.query("characters", arrayOf("_id", "han", "favorite"), "$column>0", null, null, null, "$column DESC", "$offset,40").use { c ->
            buildList { while (c.moveToNext()) add(LookupEntry(c.getLong(0), c.getString(1), c.getLong(2) > 0)) }
        }
        return LookupPage(count(db, "recent"), count(db, "favorite"), rows)
    }

    private fun count(db: SQLiteDatabase, column: String) =
        db.rawQuery("SELECT COUNT(*) FROM characters WHERE $column>0", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * COALESCE returns 0 on an empty table, so the first rank handed out is 1.
     */
    private fun maximum(db: SQLiteDatabase, column: String) =
        db.rawQuery("SELECT COALESCE(MAX($column),0) FROM characters", null).use { it.moveToFirst(); it.getLong(0) }

    private fun ensure(db: SQLiteDatabase, value: String) =
        db.insertWithOnConflict("characters", null, ContentValues().apply { put("han", value) }, SQLiteDatabase.CONFLICT_IGNORE)

    // Rows that are neither recent nor favorite are dropped.
    private fun prune(db: SQLiteDatabase) = db.delete("characters", "recent=0 AND favorite=0", null)

    private fun transaction(block: (SQLiteDatabase) -> Unit) {
        val db = helper.writableDatabase
        db.beginTransaction()
        // If block throws, setTransactionSuccessful is skipped and endTransaction rolls every
        // change back.
        try { block(db); db.setTransactionSuccessful() } finally { db.endTransaction() }
    }

    override fun close() = helper.close()
}
