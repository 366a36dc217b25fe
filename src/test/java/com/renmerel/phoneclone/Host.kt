/*
 * Test support shared by the Robolectric tests. TableProvider keeps the host's message and call
 * log providers as tables in an in-memory SQLite database, mapping each authority and path to a
 * table and an extra filter. Host resets the store and registers those providers for each test,
 * and runs one LinkService cycle to its end. It also walks view trees, polls the main looper for a
 * condition, and inserts SMS rows. Its link call links the phone at the stub relay with the given
 * computers, filling in each Desk's link details so it can reach the phone.
 */
package com.renmerel.phoneclone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's providers (SMS, MMS, call log) as tables in memory. */
class TableProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0, body TEXT)")
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER, sub TEXT)")
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT)")
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER)")
        return true
    }
    private fun where(uri: Uri, sel: String?): Pair<String, String?> {
        val s = uri.pathSegments
        val (t, extra) = when (uri.authority) {
            "sms" -> "sms" to when (s.firstOrNull()) { "inbox" -> "type = 1"; "sent" -> "type = 2"; else -> null }
            "mms" -> (if (s.firstOrNull() == "part") "part" else "mms") to null
            else -> "calls" to null
        }
        return t to listOfNotNull(extra, sel?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
    }
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val (t, w) = where(uri, sel)
        return db.query(t, cols, w, args, null, null, order)
    }
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        val id = db.insert(where(uri, null).first, null, v)
        // Observers registered on the URI are told of the new row.
        context!!.contentResolver.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, id.toString())
    }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int = where(uri, sel).let { (t, w) -> db.delete(t, w, args) }
    /**
     * update changes nothing and reports 0 rows.
     */
    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?): Int = 0
}

/** The app under test, a linked phone for the tests, and waiting for the main looper. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh store and the host's providers, as on a new install. */
    fun fresh(relay: RelayStub) {
        LinkStore.reset()
        // Registering under sms, mms and call_log gives each authority a fresh provider with empty
        // tables.
        for (a in listOf("sms", "mms", "call_log")) Robolectric.setupContentProvider(TableProvider::class.java, a)
        LinkStore.get(app).put("relay", relay.url)
    }

    /** LinkService as Android starts it ([svc] again, or a new one), one cycle run to its end. */
    fun cycle(hello: Boolean = false, svc: ServiceController<LinkService>? = null): ServiceController<LinkService> {
        val s = svc ?: Robolectric.buildService(LinkService::class.java).create()
        // Each call sends the hello flag explicitly, so a reused controller never keeps an earlier
        // value.
        s.withIntent(Intent().putExtra(LinkService.EXTRA_HELLO, hello)).startCommand(0, 1)
        // Idling the service's work looper runs everything the start queued there, so the cycle
        // has ended when this returns.
        shadowOf(s.get().work.looper).idle()
        return s
    }

    /** Every view under [v], the root first. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Runs the main thread until [cond] holds; fails after 15 s. */
    fun until(what: String, cond: () -> Boolean) {
        // 300 rounds of idling and a 50 ms sleep make the 15 s limit. The sleep leaves time for
        // work on other threads.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(50) }
        throw AssertionError("never: $what")
    }

    fun sms(address: String, body: String, type: Int = Telephony.Sms.MESSAGE_TYPE_INBOX, at: Long = System.currentTimeMillis()) {
        app.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
            // thread_id is always 1, so every inserted message lands in one thread.
            put("address", address); put("body", body); put("type", type); put("date", at); put("thread_id", 1)
        })
    }

    /** The phone linked at [relay] with [desks] as own computers, set up through the store's own members. */
    fun link(relay: RelayStub, vararg desks: Desk): LinkStore {
        val store = LinkStore.get(app)
        val linkId = LinkCrypto.hex(java.security.SecureRandom().generateSeed(16))
        val token = LinkCrypto.hex(java.security.SecureRandom().generateSeed(16))
        val phoneDev = LinkCrypto.hex(Keys.devId())
        // The relay gets MainActivity.tokHash(token), while the store keeps the token itself.
        check(RelayClient.createLink(relay.url, linkId, phoneDev, MainActivity.tokHash(token)).ok)
        store.setLink(linkId, token)
        for (d in desks) {
            check(RelayClient.addComputer(relay.url, linkId, token, d.dev, d.tokHash, d.prekeyJson()).ok)
            // Each desk is registered with the relay and the store together with its prekey. It
            // then gets the link details it needs to send to the phone.
            store.addComputer(d.dev, d.name, "own", d.idPub, d.prekeyId, d.prekeyPub(), PairLogic.floor())
            d.relay = relay.url; d.link = linkId; d.phoneDev = phoneDev; d.phoneIdPub = Keys.identityPub()
        }
        return store
    }
}
