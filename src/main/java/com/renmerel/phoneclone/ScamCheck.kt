package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.renmerel.phoneclone.ScamRules.Category.*
import org.json.JSONObject

/**
 * Scam warnings: each incoming text new since the last scan goes through ScamRules, and each new
 * call is checked for a sign-in code that came in while it lasted. A hit warns the user and alerts
 * the helpers who take alerts.
 */
object ScamCheck {
    const val CHANNEL = "warnings"
    private const val DAY = 86_400_000L

    fun scan(ctx: Context, store: LinkStore) {
        for (spec in listOf(Tables.SMS, Tables.CALLS)) {
            val key = "scan:${spec.name}"
            // The first scan starts at the newest row, so what came before is not flagged.
            var after = store.get(key)?.toLongOrNull() ?: run { store.put(key, Tables.maxId(ctx, spec).toString()); continue }
            while (true) {
                val rows = Tables.read(ctx, Tables.Request(spec, spec.pageColumns, after))
                if (rows.isEmpty()) break
                for (r in rows) {
                    // The cursor moves first: a row that fails is skipped rather than warned about again and again.
                    after = r[0]!!.toLong(); store.put(key, after.toString())
                    if (spec === Tables.SMS) text(ctx, store, r) else call(ctx, store, r)
                }
            }
        }
    }

    /** An sms row: _id, thread_id, address, date, type, read, body. */
    private fun text(ctx: Context, store: LinkStore, r: Array<String?>) {
        if (r[4] != "1") return
        val addr = r[2]; val at = r[3]?.toLongOrNull() ?: System.currentTimeMillis()
        // First seen is the sender's oldest text on the phone when first met, then kept, so deleting
        // the history does not make an old sender new.
        val first = addr?.let { a -> store.get("firstSeen:$a")?.toLongOrNull()
            ?: (oldest(ctx, a) ?: at).also { store.put("firstSeen:$a", it.toString()) } }
        val days = first?.let { ((System.currentTimeMillis() - it) / DAY).toInt() }
        ScamRules.check(ScamRules.Text(addr, r[6] ?: "", CommandHandler.isContact(ctx, addr), days))
            ?.let { warn(ctx, store, it, "sms:${r[0]}") }
    }

    private fun oldest(ctx: Context, addr: String): Long? =
        ctx.contentResolver.query(Tables.SMS.uri, arrayOf("date"), "address = ?", arrayOf(addr), "date ASC")
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }

    /**
     * A calls row: _id, number, date, duration (seconds), type, new. The call log gets the row only
     * once the call ended, so the codes received during it are looked up from here.
     */
    private fun call(ctx: Context, store: LinkStore, r: Array<String?>) {
        val start = r[2]?.toLongOrNull() ?: return
        val end = start + (r[3]?.toLongOrNull() ?: 0L) * 1000
        val callerKnown = CommandHandler.isContact(ctx, r[1])
        ctx.contentResolver.query(Tables.SMS.uri, arrayOf("address", "date", "body"), "type = 1 AND date >= ? AND date <= ?",
            arrayOf(start.toString(), end.toString()), "date ASC")?.use { c ->
            while (c.moveToNext()) {
                val a = c.getString(0)
                if (ScamRules.codeDuringCall(c.getLong(1), start, end, callerKnown) &&
                    Codes.isCodeMessage(a, c.getString(2) ?: "", !CommandHandler.isContact(ctx, a))) {
                    warn(ctx, store, CODE_DURING_CALL, "call:${r[0]}"); return
                }
            }
        }
    }

    private fun warn(ctx: Context, store: LinkStore, cat: ScamRules.Category, tag: String) {
        val m = ctx.getSystemService(NotificationManager::class.java)
        if (m.getNotificationChannel(CHANNEL) == null)
            m.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.channel_warnings), NotificationManager.IMPORTANCE_HIGH))
        val kind = ctx.getString(when (cat) {
            GIFT_CARD -> R.string.scam_gift_card; WIRE_TRANSFER -> R.string.scam_wire; PAYMENT_APP -> R.string.scam_payment_app
            CRYPTO -> R.string.scam_crypto; SECRECY -> R.string.scam_secrecy; GRANDCHILD -> R.string.scam_grandchild
            FAKE_DELIVERY -> R.string.scam_delivery; FAKE_TOLL -> R.string.scam_toll
            CODE_DURING_CALL -> R.string.scam_code_call; NEW_CONTACT_MONEY -> R.string.scam_new_contact
        })
        val body = kind + " " + ctx.getString(R.string.warn_body)
        runCatching { m.notify(tag, 0, Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(R.string.warn_title)).setContentText(kind)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(PendingIntent.getActivity(ctx, 9, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).build()) }
        // The helper learns the kind and when, never the text itself.
        val alert = JSONObject().put("t", "alert").put("kind", "scam").put("scam", cat.name.lowercase())
            .put("at", System.currentTimeMillis()).toString()
        for (h in store.helpers()) if (h.alerts) store.enqueue(h.dev, listOf(LinkStore.Item.json(alert)))
    }
}
