/*
 * Dispatches one command from a linked computer by its "t" field and returns the items to send
 * back to that computer. Each command first marks the computer as heard through NotifyHub. Each
 * branch builds its own replies with reply, and "bye" returns none after removing the computer.
 * Table pages go through privacy, which masks sign-in codes in texts unless the computer's `codes`
 * switch is "show", and then through pack, which cuts them into parts of bounded size. Switch and
 * limit changes are written to LinkStore and echoed back, and photos answers only when the photos
 * state that switches sets under FeatureGate.lock is on.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import com.renmerel.phoneclone.notify.CallHandler
import com.renmerel.phoneclone.notify.NotifyHub
import com.renmerel.phoneclone.parcels.ParcelService
import org.json.JSONArray
import org.json.JSONObject

/** Runs one command from a computer and returns its replies. */
object CommandHandler {
    /** A sealed item stays well under the relay's mail cap. */
    const val PACK_BYTES = 48_000
    /**
     * Compared with the raw bytes before Base64, which grows them by a third. A part of exactly
     * 2,097,152 bytes passes and becomes about 2.8 million characters. A blob reply is one item
     * and is never split by pack.
     */
    private const val BLOB_MAX = 2 * 1024 * 1024

    /**
     * Fields of extra are kept, but "t", "id" and "ok" overwrite any keys of the same name. "err"
     * is added only when a code is given, and its msg defaults to "". For example, reply("7",
     * false, "E_NOT_FOUND", "no such send") gives
     * {"t":"reply","id":"7","ok":false,"err":{"code":"E_NOT_FOUND","msg":"no such send"}}.
     */
    fun reply(id: String, ok: Boolean, code: String? = null, msg: String? = null, extra: JSONObject? = null): LinkStore.Item =
        LinkStore.Item.json((extra ?: JSONObject()).put("t", "reply").put("id", id).put("ok", ok)
            .also { if (code != null) it.put("err", JSONObject().put("code", code).put("msg", msg ?: "")) }.toString())

    fun handle(ctx: Context, store: LinkStore, c: LinkStore.Computer, cmd: JSONObject): List<LinkStore.Item> {
        // Runs before the type is looked at, so unknown commands and "bye" also count as hearing
        // from the computer.
        NotifyHub.heard(c.dev)
        // A missing id reads as "", so replies still carry an id field.
        val id = cmd.optString("id")
        // A missing "t" reads as "" and falls through to the unknown-command reply.
        return when (cmd.optString("t")) {
            "query" -> query(ctx, c, id, cmd)
            "blob" -> blob(ctx, id, cmd)
            "send" -> SendHandler.handle(ctx, store, c, id, cmd)
            "smsstatus" -> store.sendState(c.dev, cmd.optString("attemptId"))
                ?.let { listOf(reply(id, true, extra = JSONObject().put("state", it))) }
                ?: listOf(reply(id, false, "E_NOT_FOUND", "no such send"))
            "switches" -> switches(ctx, store, c, id, cmd.optJSONObject("switches") ?: JSONObject())
            "limits" -> limits(store, c, id, cmd.optJSONObject("limits") ?: JSONObject())
            "call" -> CallHandler.handle(ctx, store, c, id, cmd)
            "notif-set" -> NotifyHub.setFromComputer(ctx, store, c, cmd)
                ?.let { listOf(reply(id, false, it.code, it.msg)) } ?: listOf(reply(id, true))
            "notif-snapshot" -> { NotifyHub.snapshot(ctx, store, c); listOf(reply(id, true)) }
            "notif-reply" -> NotifyHub.reply(ctx, store, c, id, cmd)
            "notif-dismiss" -> NotifyHub.dismiss(ctx, store, c, id, cmd)
            "photos" -> photos(ctx, store, c, id, cmd)
            "parcel" -> listOf(if (ParcelService.offer(ctx, store, c, cmd)) reply(id, true) else reply(id, false, "E_BAD_INPUT", "not an offer this phone takes"))
            "parcel-get" -> listOf(if (ParcelService.request(ctx, store, c, Uri.parse(cmd.optString("uri")), cmd.optString("tag")))
                reply(id, true) else reply(id, false, "E_BAD_INPUT", "not a request this phone takes"))
            "bye" -> { store.removeComputer(c.dev); emptyList() }
            else -> listOf(reply(id, false, "E_BAD_INPUT", "unknown command"))
        }
    }

    /** One page of a pushed table after an id, in parts. */
    private fun query(ctx: Context, c: LinkStore.Computer, id: String, p: JSONObject): List<LinkStore.Item> {
        // An unknown table name is refused before anything is read.
        val spec = Tables.spec(p.optString("table")) ?: return listOf(reply(id, false, "E_BAD_INPUT", "no such table"))
        // Defaults to 200 and is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
        val limit = p.optInt("limit", 200).coerceIn(1, 500)
        // A missing "after" reads as 0.
        val rows = Tables.read(ctx, Tables.Request(spec, spec.pageColumns, p.optLong("after"), limitPage = limit))
        // Every part repeats id and table, so the computer can join parts until one comes with
        // done true.
        return pack(rows.map { privacy(ctx, c, spec.name, spec.pageColumns, it) }) { a, cont, done ->
            JSONObject().put("t", "rows").put("id", id).put("table", spec.name).put("rows", a).put("cont", cont).put("done", done)
        }
    }

    /** An MMS part's bytes. */
    private fun blob(ctx: Context, id: String, p: JSONObject): List<LinkStore.Item> {
        // -1 stands for a missing part number. A negative number given by the computer is refused
        // the same way.
        val part = p.optLong("part", -1)
        if (part < 0) return listOf(reply(id, false, "E_BAD_INPUT", "no part named"))
        // An exception while opening or reading, or a null stream, all end as E_NOT_FOUND. The
        // whole part is read into memory before its size is checked.
        val bytes = runCatching {
            ctx.contentResolver.openInputStream(Uri.parse("content://mms/part/$part"))?.use { it.readBytes() }
        }.getOrNull() ?: return listOf(reply(id, false, "E_NOT_FOUND", "no such part"))
        if (bytes.size > BLOB_MAX) return listOf(reply(id, false, "E_TOO_BIG", "the part is too large"))
        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
        return listOf(reply(id, true, extra = JSONObject().put("part", part).put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP))))
    }

    /** The computer's own switches; a change the user should know of gets a notice. */
    private fun switches(ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, s: JSONObject): List<LinkStore.Item> {
        // Photos is a feature: an own computer may turn it on unless the user keeps it off or can't be told.
        if (s.has("photos")) {
            // Removing "photos" from s keeps it out of the plain switch merge below. Any value
            // other than the string "on" means off.
            val on = s.remove("photos") == "on"
            // Only turning on is refused: the computer must be "own", not read-only, not kept off
            // by the user, and the phone must be able to show notices. Turning off always goes
            // through.
            if (on && (c.whose != "own" || c.readOnly || FeatureGate.blocked(store, c.dev, "photos") || !FeatureNotice.noticesShow(ctx)))
                return listOf(reply(id, false, "E_KEPT_OFF", "photos are kept off on the phone"))
            // A request that matches the current state writes nothing and posts no notice, so
            // repeats do not notify again.
            if (on != FeatureGate.isOn(store, c.dev, "photos")) {
                // Written under the same lock FeatureNotice.applyChange holds, so it does not
                // interleave with the screen's turn-off.
                synchronized(FeatureGate.lock) { FeatureGate.onKey("photos", c.dev).let { if (on) store.put(it, "1") else store.remove(it) } }
                FeatureNotice.changed(ctx, c, "photos", on)
            }
        }
        // A copy made through its string form, so c.switches stays as it was for the comparison
        // below.
        val next = JSONObject(c.switches.toString())
        // Each value is stored in its string form. Keys not named in the request keep their old
        // values.
        for (k in s.keys()) next.put(k, s.getString(k))
        // Written even when nothing changed; only the notice below depends on a change.
        store.setSwitches(c.dev, next)
        // Compares the JSON texts, so a request that repeats existing values raises no notice.
        if (next.toString() != c.switches.toString()) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Runs on every change. Creating a channel that already exists leaves it in place.
            nm.createNotificationChannel(NotificationChannel("actions", ctx.getString(R.string.channel_actions), NotificationManager.IMPORTANCE_DEFAULT))
            // The notification id comes from "sw" plus the dev, so a later change replaces this
            // computer's earlier notice. A failure to post is swallowed so the reply still goes.
            runCatching { nm.notify(("sw" + c.dev).hashCode(), Notification.Builder(ctx, "actions").setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(R.string.switches_changed_title))
                .setContentText(ctx.getString(R.string.switches_changed_body, c.name)).build()) }
        }
        // Returns the whole merged set, not just the keys that were sent.
        return listOf(reply(id, true, extra = JSONObject().put("switches", next)))
    }

    /** Limits only go lower than the phone's ceilings. */
    private fun limits(store: LinkStore, c: LinkStore.Computer, id: String, l: JSONObject): List<LinkStore.Item> {
        // Only these three keys are kept. Any other key in the request is ignored.
        val ceil = mapOf("rateHour" to SendHandler.CEIL_HOUR, "rateDay" to SendHandler.CEIL_DAY,
            "perRecipientHour" to SendHandler.CEIL_RECIPIENT_HOUR)
        // Built fresh, so stored limits outside the three keys are dropped.
        val next = JSONObject()
        // A sent value is clamped to 0..ceiling, so -5 becomes 0. A non-numeric value falls back
        // to the ceiling itself. An unsent key keeps its stored value, and if none is stored it
        // stays absent.
        for ((k, max) in ceil) if (l.has(k)) next.put(k, l.optInt(k, max).coerceIn(0, max)) else if (c.limits.has(k)) next.put(k, c.limits.getInt(k))
        store.setLimits(c.dev, next)
        return listOf(reply(id, true, extra = JSONObject().put("limits", next)))
    }

    /** Recent pictures, for an own computer with photos on. */
    private fun photos(ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, p: JSONObject): List<LinkStore.Item> {
        // The only check here is the stored photos state. Ownership and notices were checked when
        // it was turned on.
        if (!FeatureGate.isOn(store, c.dev, "photos")) return listOf(reply(id, false, "E_PHOTOS_OFF", "photos are not on for this computer"))
        val found = JSONArray()
        // Newest first by DATE_ADDED, which MediaStore keeps in seconds.
        ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cur ->
            while (cur.moveToNext() && found.length() < p.optInt("limit", 50).coerceIn(1, 200))
                // The uri is the collection URI with the row's _ID appended, for example
                // …/images/media/42. The limit defaults to 50, is clamped to 1..200, and is
                // re-read on each pass.
                found.put(JSONObject().put("uri", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cur.getString(0)).toString())
                    .put("name", cur.getString(1)).put("date", cur.getLong(2)).put("size", cur.getLong(3)))
        }
        // A null cursor gives an empty list, still with ok true.
        return listOf(reply(id, true, extra = JSONObject().put("photos", found)))
    }

    /**
     * Looks the address up as a phone number through ContactsContract.PhoneLookup; any matching
     * row means it is a contact.
     */
    fun isContact(ctx: Context, addr: String?): Boolean {
        // Null or blank addresses are never contacts. In privacy, such a sender then counts as a
        // stranger.
        if (addr.isNullOrBlank()) return false
        return runCatching {
            // A null cursor or any exception also counts as no contact.
            ctx.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(addr)),
                arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

    /** A row as this computer may see it: a text's sign-in code covered unless its `codes` switch shows them. */
    fun privacy(ctx: Context, c: LinkStore.Computer, table: String, columns: Array<String>, row: Array<String?>): JSONArray {
        val out = JSONArray()
        // Is -1 when there is no body column, so no cell is masked.
        val body = columns.indexOf("body")
        // Only the exact value "show" reveals codes; a missing switch masks them.
        val showCodes = c.switches.optString("codes") == "show"
        for ((i, v) in row.withIndex()) {
            // Masking applies only to a non-null body in the sms table. Every other cell, null
            // included, goes out as it is.
            if (i == body && v != null && table == "sms" && !showCodes) {
                // A missing address column gives index -1, and getOrNull turns that into a null
                // address.
                val addr = row.getOrNull(columns.indexOf("address"))
                // The contact lookup runs once per masked-candidate row. A non-contact is treated
                // as a stranger, which is enough for isCodeMessage to mask the code.
                out.put(if (Codes.isCodeMessage(addr, v, !isContact(ctx, addr))) Codes.mask(v) else v)
            } else out.put(v ?: JSONObject.NULL)
        }
        return out
    }

    /** Rows into items of at most [PACK_BYTES]; every part but the last is `cont`, the last `done`. */
    fun pack(rows: List<JSONArray>, make: (JSONArray, Boolean, Boolean) -> JSONObject): List<LinkStore.Item> {
        val parts = ArrayList<JSONArray>()
        var cur = JSONArray(); var size = 0
        for (r in rows) {
            // Measured in characters of the row's JSON text, not in encoded bytes.
            val n = r.toString().length
            // A part is closed only when it already holds a row. A single row larger than the cap
            // therefore goes alone into a part of its own. For example, two rows of 30,000
            // characters give two parts, because 30,000 + 30,000 exceeds 48,000.
            if (cur.length() > 0 && size + n > PACK_BYTES) { parts.add(cur); cur = JSONArray(); size = 0 }
            cur.put(r); size += n
        }
        // The last part is always added, so an empty page still yields one item with cont false
        // and done true.
        parts.add(cur)
        return parts.mapIndexed { i, a -> LinkStore.Item.json(make(a, i < parts.size - 1, i == parts.size - 1).toString()) }
    }
}
