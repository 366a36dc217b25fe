/*
 * Keeps the app's persistent state in one SQLite database under noBackupFilesDir, reached through
 * the single instance returned by get, which also loads Keys from the store on first open.
 * Settings are string key/value rows in kv. Computers, helpers and links helped on each have a
 * table keyed by dev or link id, holding the peer's prekey, identity key and last inbound counter.
 * Items wait in outbox in id order until sent drops them. An item may carry a table cursor that
 * sent moves forward, and computerOf reports cursors of items still queued as already read. Our
 * prekeys are numbered upward with only the newest four kept, and the sends table logs send
 * attempts by hashed recipient and text for counts over a time window and state lookups.
 */
package com.renmerel.phoneclone

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import org.json.JSONObject

/**
 * The app's persistent state, one per process, in a database under no-backup storage: settings as
 * key/value, the link, its computers and helpers, the links this device helps on, our prekeys,
 * the outbox and the send log.
 */
class LinkStore private constructor(val context: Context) :
    SQLiteOpenHelper(context, File(context.noBackupFilesDir, "link.db").path, null, 1) {

    /**
     * json items have format 0, with plain holding the UTF-8 text.
     */
    class Item(val format: Int, val plain: ByteArray) {
        companion object { fun json(text: String) = Item(0, text.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * cursors maps a table name to the last row id counted as read, including rows still waiting
     * in outbox.
     */
    class Computer(val dev: String, val name: String, val whose: String, val paused: Boolean,
                   val readOnly: Boolean, val added: Long, val cursors: Map<String, Long>,
                   val prekeyId: Long, val prekeyPub: ByteArray?, val idPub: ByteArray, val counterIn: Long,
                   val switches: JSONObject, val limits: JSONObject, val ownerSending: Boolean) {
        /**
         * unhex throws if dev is not even-length hex.
         */
        val devBytes: ByteArray get() = LinkCrypto.unhex(dev)
        /** The owner's switch on the phone, or the computer's own `sending` switch; never read-only. */
        val sendingOn: Boolean get() = !readOnly && (ownerSending || switches.optString("sending") == "on")
    }

    class Helper(val dev: String, val name: String, val added: Long, val alerts: Boolean,
                 val prekeyId: Long, val prekeyPub: ByteArray?, val idPub: ByteArray, val counterIn: Long) {
        val devBytes: ByteArray get() = LinkCrypto.unhex(dev)
    }

    /**
     * One link this device helps on, seen from this side. mailAfter and counterIn track what has
     * already been read from it.
     */
    class Helping(val linkId: String, val relay: String, val tok: String, val phoneDev: String,
                  val phoneIdPub: ByteArray, val phonePrekeyId: Long, val phonePrekeyPub: ByteArray?,
                  val mailAfter: Long, val counterIn: Long, val owner: String)

    class Prekey(val id: Long, val made: Long, val priv: PrivateKey, val pub: ByteArray)

    /**
     * Only the last item of an enqueue batch has a non-null cursorTable; cursorTo is 0 otherwise.
     */
    class Queued(val id: Long, val dev: String, val item: Item, val cursorTable: String?, val cursorTo: Long)

    /**
     * Readers use SELECT * and fetch by column index, so column order here is part of the code.
     * For example, computerOf skips index 9 (prekeySeen).
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (s in listOf(
            "CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT NOT NULL)",
            "CREATE TABLE computers (dev TEXT PRIMARY KEY, name TEXT, whose TEXT, paused INTEGER, readOnly INTEGER, added INTEGER, " +
                "cursors TEXT, prekeyId INTEGER, prekeyPub BLOB, prekeySeen INTEGER, idPub BLOB, counterIn INTEGER, switches TEXT, limits TEXT, ownerSending INTEGER)",
            "CREATE TABLE helpers (dev TEXT PRIMARY KEY, name TEXT, added INTEGER, alerts INTEGER, prekeyId INTEGER, prekeyPub BLOB, idPub BLOB, counterIn INTEGER)",
            "CREATE TABLE helping (linkId TEXT PRIMARY KEY, relay TEXT, tok TEXT, phoneDev TEXT, phoneIdPub BLOB, phonePrekeyId INTEGER, " +
                "phonePrekeyPub BLOB, mailAfter INTEGER, counterIn INTEGER, owner TEXT)",
            "CREATE TABLE prekeys (id INTEGER PRIMARY KEY, made INTEGER, priv BLOB, pub BLOB)",
            "CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, dev TEXT, format INTEGER, plain BLOB, cursorTable TEXT, cursorTo INTEGER)",
            "CREATE TABLE sends (id INTEGER PRIMARY KEY AUTOINCREMENT, dev TEXT, recSha TEXT, textSha TEXT, state TEXT, attempt TEXT, at INTEGER)",
        )) db.execSQL(s)
    }

    /**
     * Only schema version 1 exists, so nothing needs changing.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}

    /**
     * Reads every row into a list; use closes the cursor even if read throws.
     */
    private fun <T> rows(sql: String, vararg args: String, read: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { c -> ArrayList<T>().also { while (c.moveToNext()) it.add(read(c)) } }

    /**
     * Booleans become 1 or 0, and any type not listed is stored as its toString text.
     */
    private fun update(table: String, where: String, arg: String, vararg pairs: Pair<String, Any?>) {
        val v = ContentValues()
        for ((k, x) in pairs) when (x) {
            null -> v.putNull(k); is String -> v.put(k, x); is Long -> v.put(k, x); is Int -> v.put(k, x)
            is Boolean -> v.put(k, if (x) 1 else 0); is ByteArray -> v.put(k, x); else -> v.put(k, x.toString())
        }
        // Matches one column against a single bound argument.
        writableDatabase.update(table, v, "$where = ?", arrayOf(arg))
    }

    // ------------------------------------------------------------------ key/value --

    fun get(key: String): String? = rows("SELECT v FROM kv WHERE k = ?", key) { it.getString(0) }.firstOrNull()
    /**
     * Replaces any existing value for the key.
     */
    fun put(key: String, value: String) {
        writableDatabase.insertWithOnConflict("kv", null, ContentValues().apply { put("k", key); put("v", value) },
            SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun remove(key: String) { writableDatabase.delete("kv", "k = ?", arrayOf(key)) }
    /**
     * Compares the leading characters with substr, not LIKE, so "%" and "_" in the prefix match
     * only themselves. For "helping:ab:" the first 11 characters of each key are compared.
     */
    fun keysWithPrefix(prefix: String): List<String> =
        rows("SELECT k FROM kv WHERE substr(k, 1, ?) = ?", prefix.length.toString(), prefix) { it.getString(0) }

    // ------------------------------------------------------------------ the link --

    /** The relay's address, a setting; runs and tests point it at their own relay. */
    val relay: String? get() = get("relay") ?: DEFAULT_RELAY
    val linkIdHex: String? get() = get("linkId")
    val token: String? get() = get("token")
    /**
     * Linked only when both the link id and the token are stored.
     */
    val linked: Boolean get() = linkIdHex != null && token != null
    /** "ok", or "readonly" for a phone kept as a read-only copy. */
    val state: String get() = get("state") ?: "ok"

    /**
     * Overwrites any earlier link id and token.
     */
    fun setLink(linkId: String, token: String) { put("linkId", linkId); put("token", token) }

    /** Unlinks: the link, its computers, helpers, outbox and send log go; settings and keys stay. */
    fun forgetAll() {
        // Everything runs in one transaction, so either all of it is removed or none of it is.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (t in listOf("computers", "helpers", "outbox", "sends")) db.delete(t, null, null)
            // prekeys, helping, counterOut, idPriv/idPub and relay are not named here, so they
            // survive unlinking.
            for (k in listOf("linkId", "token", "state", "mailAfter", "noticeOffSent")) db.delete("kv", "k = ?", arrayOf(k))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ------------------------------------------------------------------ computers --

    private fun computerOf(c: Cursor): Computer {
        // A null cursors column reads as an empty map.
        val cur = JSONObject(c.getString(6) ?: "{}")
        // Rows already queued count as read, so a relay that is down does not get them queued twice;
        // the stored cursor itself moves only once the relay took them.
        val read = cur.keys().asSequence().associateWith { cur.getLong(it) }.toMutableMap()
        // For example, a stored sms cursor of 100 with a queued item carrying sms cursorTo 150
        // reports 150. The stored value itself moves only in sent.
        rows("SELECT cursorTable, max(cursorTo) FROM outbox WHERE dev = ? AND cursorTable IS NOT NULL GROUP BY cursorTable",
            c.getString(0)) { it.getString(0) to it.getLong(1) }.forEach { (t, to) -> read[t] = maxOf(read[t] ?: 0L, to) }
        // Column indexes follow onCreate's order; prekeySeen at index 9 is not read.
        return Computer(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) != 0, c.getInt(4) != 0,
            c.getLong(5), read, c.getLong(7), c.getBlob(8),
            c.getBlob(10), c.getLong(11), JSONObject(c.getString(12) ?: "{}"), JSONObject(c.getString(13) ?: "{}"),
            c.getInt(14) != 0)
    }

    /**
     * Ordered by the time each computer was added, with dev breaking ties.
     */
    fun computers(): List<Computer> = rows("SELECT * FROM computers ORDER BY added, dev", read = ::computerOf)
    fun computer(dev: String): Computer? = rows("SELECT * FROM computers WHERE dev = ?", dev, read = ::computerOf).firstOrNull()

    /**
     * Replacing an existing dev resets its cursors, counterIn, limits, pause and ownerSending.
     */
    fun addComputer(dev: String, name: String, whose: String, idPub: ByteArray, prekeyId: Long, prekeyPub: ByteArray?,
                    switches: JSONObject, readOnly: Boolean = false) {
        writableDatabase.insertWithOnConflict("computers", null, ContentValues().apply {
            put("dev", dev); put("name", name); put("whose", whose); put("paused", 0); put("readOnly", if (readOnly) 1 else 0)
            put("added", System.currentTimeMillis()); put("cursors", "{}"); put("prekeyId", prekeyId); put("prekeyPub", prekeyPub)
            put("prekeySeen", System.currentTimeMillis()); put("idPub", idPub); put("counterIn", 0L)
            put("switches", switches.toString()); put("limits", "{}"); put("ownerSending", 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Items still queued for the computer are dropped along with it.
     */
    fun removeComputer(dev: String) {
        writableDatabase.delete("computers", "dev = ?", arrayOf(dev))
        writableDatabase.delete("outbox", "dev = ?", arrayOf(dev))
    }
    /**
     * Also stamps prekeySeen with the current time.
     */
    fun setComputerPrekey(dev: String, pid: Long, pub: ByteArray) =
        update("computers", "dev", dev, "prekeyId" to pid, "prekeyPub" to pub, "prekeySeen" to System.currentTimeMillis())
    fun touchComputerPrekey(dev: String) = update("computers", "dev", dev, "prekeySeen" to System.currentTimeMillis())
    fun setCounterIn(dev: String, n: Long) = update("computers", "dev", dev, "counterIn" to n)
    fun setPaused(dev: String, on: Boolean) = update("computers", "dev", dev, "paused" to on)
    fun setOwnerSending(dev: String, on: Boolean) = update("computers", "dev", dev, "ownerSending" to on)
    /**
     * Stores the whole object, replacing the earlier switches.
     */
    fun setSwitches(dev: String, j: JSONObject) = update("computers", "dev", dev, "switches" to j.toString())
    fun setLimits(dev: String, j: JSONObject) = update("computers", "dev", dev, "limits" to j.toString())
    /**
     * Does nothing for an unknown computer. A table missing from the stored JSON counts as 0.
     */
    private fun moveCursor(dev: String, table: String, to: Long) {
        val cur = JSONObject(rows("SELECT cursors FROM computers WHERE dev = ?", dev) { it.getString(0) }.firstOrNull() ?: return)
        // Moves only forward. A stored 150 stays 150 when an item with cursorTo 120 is sent.
        if (cur.optLong(table) < to) update("computers", "dev", dev, "cursors" to cur.put(table, to).toString())
    }

    // ------------------------------------------------------------------ helpers --

    private fun helperOf(c: Cursor) = Helper(c.getString(0), c.getString(1), c.getLong(2), c.getInt(3) != 0,
        c.getLong(4), c.getBlob(5), c.getBlob(6), c.getLong(7))

    fun helpers(): List<Helper> = rows("SELECT * FROM helpers ORDER BY added, dev", read = ::helperOf)

    /**
     * Replacing an existing dev resets its counterIn to 0.
     */
    fun addHelper(dev: String, name: String, alerts: Boolean, idPub: ByteArray, prekeyId: Long, prekeyPub: ByteArray?) {
        writableDatabase.insertWithOnConflict("helpers", null, ContentValues().apply {
            put("dev", dev); put("name", name); put("added", System.currentTimeMillis()); put("alerts", if (alerts) 1 else 0)
            put("prekeyId", prekeyId); put("prekeyPub", prekeyPub); put("idPub", idPub); put("counterIn", 0L)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    /**
     * Items still queued for the helper are dropped along with it.
     */
    fun removeHelper(dev: String) {
        writableDatabase.delete("helpers", "dev = ?", arrayOf(dev))
        writableDatabase.delete("outbox", "dev = ?", arrayOf(dev))
    }
    /**
     * Unlike computers, helpers keep no prekeySeen time.
     */
    fun setHelperPrekey(dev: String, pid: Long, pub: ByteArray) = update("helpers", "dev", dev, "prekeyId" to pid, "prekeyPub" to pub)
    fun setHelperCounterIn(dev: String, n: Long) = update("helpers", "dev", dev, "counterIn" to n)

    // ------------------------------------------------------------------ links helped on --

    private fun helpingOf(c: Cursor) = Helping(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
        c.getBlob(4), c.getLong(5), c.getBlob(6), c.getLong(7), c.getLong(8), c.getString(9) ?: "")

    fun helping(): List<Helping> = rows("SELECT * FROM helping ORDER BY linkId", read = ::helpingOf)

    /**
     * Replacing an existing link id resets mailAfter and counterIn to 0.
     */
    fun addHelping(linkId: String, relay: String, tok: String, phoneDev: String, phoneIdPub: ByteArray,
                   prekeyId: Long, prekeyPub: ByteArray?, owner: String) {
        writableDatabase.insertWithOnConflict("helping", null, ContentValues().apply {
            put("linkId", linkId); put("relay", relay); put("tok", tok); put("phoneDev", phoneDev); put("phoneIdPub", phoneIdPub)
            put("phonePrekeyId", prekeyId); put("phonePrekeyPub", prekeyPub); put("mailAfter", 0L); put("counterIn", 0L); put("owner", owner)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun removeHelping(linkId: String) {
        // Items queued for this link are stored under the phone's dev, so they are found through
        // the row before it is deleted.
        helping().firstOrNull { it.linkId == linkId }?.let { writableDatabase.delete("outbox", "dev = ?", arrayOf(it.phoneDev)) }
        writableDatabase.delete("helping", "linkId = ?", arrayOf(linkId))
        // Also clears every kv setting named "helping:<linkId>:…".
        for (k in keysWithPrefix("helping:$linkId:")) remove(k)
    }
    fun setHelpingPrekey(linkId: String, id: Long, pub: ByteArray) =
        update("helping", "linkId", linkId, "phonePrekeyId" to id, "phonePrekeyPub" to pub)
    fun setHelpingMail(linkId: String, after: Long, counter: Long) =
        update("helping", "linkId", linkId, "mailAfter" to after, "counterIn" to counter)

    // ------------------------------------------------------------------ our prekeys --

    private fun prekeyOf(c: Cursor) = Prekey(c.getLong(0), c.getLong(1),
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(c.getBlob(2))), c.getBlob(3))

    /**
     * The newest prekey is the one with the highest id.
     */
    fun currentPrekey(): Prekey? = rows("SELECT * FROM prekeys ORDER BY id DESC LIMIT 1", read = ::prekeyOf).firstOrNull()

    /** A fresh prekey; the last few older ones are kept so mail sealed to them still opens. */
    fun newPrekey(): Prekey {
        // Ids start at 1 and rise by one each time.
        val id = (currentPrekey()?.id ?: 0L) + 1
        val p = Keys.newPair()
        val pub = Keys.raw(p.public as ECPublicKey)
        writableDatabase.insert("prekeys", null, ContentValues().apply {
            put("id", id); put("made", System.currentTimeMillis()); put("priv", p.private.encoded); put("pub", pub)
        })
        // Keeps ids id-3 through id. A new id of 7 deletes 3 and below, leaving 4, 5, 6 and 7.
        writableDatabase.delete("prekeys", "id <= ?", arrayOf((id - 4).toString()))
        // made is read from the clock a second time, so it can differ slightly from the stored
        // value.
        return Prekey(id, System.currentTimeMillis(), p.private, pub)
    }

    /** What the relay publishes for us: id, public key and our identity's signature over both. */
    fun prekeyPublic(k: Prekey): JSONObject = JSONObject().put("id", k.id).put("pub", LinkCrypto.hex(k.pub))
        .put("sig", LinkCrypto.hex(Keys.sign(LinkCrypto.prekeySigData(Keys.devId(), k.id, k.pub))))

    /**
     * Throws NoSuchElementException for an id that was never made or has already been deleted.
     */
    fun prekeyPrivate(pid: Long): PrivateKey =
        rows("SELECT * FROM prekeys WHERE id = ?", pid.toString(), read = ::prekeyOf).firstOrNull()?.priv
            ?: throw NoSuchElementException("no prekey $pid")

    // ------------------------------------------------------------------ outbox --

    fun enqueue(dev: String, items: List<Item>, cursorTable: String? = null, cursorTo: Long = 0L) {
        // One transaction, so a batch is queued whole or not at all.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The cursor rides on the last part only, so it moves once every part has gone.
            for ((i, it) in items.withIndex()) db.insert("outbox", null, ContentValues().apply {
                put("dev", dev); put("format", it.format); put("plain", it.plain)
                // An empty item list inserts nothing, so its cursor is not recorded.
                if (i == items.size - 1 && cursorTable != null) { put("cursorTable", cursorTable); put("cursorTo", cursorTo) }
            })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Counts items for every device together.
     */
    fun outboxCount(): Long = rows("SELECT count(*) FROM outbox") { it.getLong(0) }.first()

    /**
     * Ascending ids give the order in which items were enqueued.
     */
    fun queued(): List<Queued> = rows("SELECT id, dev, format, plain, cursorTable, cursorTo FROM outbox ORDER BY id") {
        Queued(it.getLong(0), it.getString(1), Item(it.getInt(2), it.getBlob(3)), it.getString(4), it.getLong(5))
    }

    /** The item went: drop it and move its computer's cursor when it carried one. */
    fun sent(q: Queued) {
        // The item is deleted before the cursor moves, so a crash between the two steps leaves the
        // cursor behind rather than ahead.
        writableDatabase.delete("outbox", "id = ?", arrayOf(q.id.toString()))
        if (q.cursorTable != null) moveCursor(q.dev, q.cursorTable, q.cursorTo)
    }

    /** Our counter for the next sealed item: one sequence for every recipient, always rising. */
    fun nextCounter(): Long = ((get("counterOut")?.toLongOrNull() ?: 0L) + 1).also { put("counterOut", it.toString()) }

    // ------------------------------------------------------------------ send log --

    fun sendsSince(since: Long): Int = rows("SELECT count(*) FROM sends WHERE at >= ?", since.toString()) { it.getInt(0) }.first()
    /**
     * Same window as the count above, limited to one hashed recipient.
     */
    fun sendsSince(since: Long, recSha: String): Int =
        rows("SELECT count(*) FROM sends WHERE at >= ? AND recSha = ?", since.toString(), recSha) { it.getInt(0) }.first()
    /**
     * Failed sends are ignored; returns the dev of the newest matching send, or null.
     */
    fun recentSame(since: Long, recSha: String, textSha: String): String? =
        rows("SELECT dev FROM sends WHERE at >= ? AND recSha = ? AND textSha = ? AND state != 'failed' ORDER BY id DESC",
            since.toString(), recSha, textSha) { it.getString(0) }.firstOrNull()
    /**
     * Returns the new row id, which setSendState takes later.
     */
    fun logSend(dev: String, recSha: String, textSha: String, state: String, attempt: String): Long =
        writableDatabase.insert("sends", null, ContentValues().apply {
            put("dev", dev); put("recSha", recSha); put("textSha", textSha); put("state", state); put("attempt", attempt)
            put("at", System.currentTimeMillis())
        })
    fun setSendState(id: Long, state: String) = update("sends", "id", id.toString(), "state" to state)
    /**
     * When an attempt id repeats for a dev, the newest row's state wins.
     */
    fun sendState(dev: String, attempt: String): String? =
        rows("SELECT state FROM sends WHERE dev = ? AND attempt = ? ORDER BY id DESC", dev, attempt) { it.getString(0) }.firstOrNull()

    companion object {
        // Used whenever no "relay" setting is stored.
        const val DEFAULT_RELAY = "https://relay.example"
        @Volatile private var one: LinkStore? = null
        // Double-checked under the companion's lock, with one being @Volatile, so concurrent first
        // calls build a single store.
        fun get(ctx: Context): LinkStore = one ?: synchronized(this) {
            // The application context keeps no Activity alive. Keys.load runs before the store is
            // published, so a caller that gets the store also finds the keys loaded.
            one ?: LinkStore(ctx.applicationContext ?: ctx).also { Keys.load(it); one = it }
        }
        /** Tests start each case with a fresh store, as a new install would. */
        fun reset() = synchronized(this) { one?.close(); one = null }
    }
}
