package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import com.renmerel.phoneclone.notify.NotifyHub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * Phone side of sending SMS for the computers. Before anything goes out, the phone re-reads its
 * local SMS inbox and refuses a text that carries a recent sign-in code.
 * Rate limits here are the hard ceiling; a computer can only set them lower.
 */
object SendHandler {

    // Hard ceilings, fixed by this code; computers can only set these lower.
    const val CEIL_HOUR = 30
    const val CEIL_DAY = 200
    const val CEIL_RECIPIENT_HOUR = 10

    // How far back received sign-in codes and the phone's own sent texts are looked at (30 minutes).
    private const val CODE_WINDOW_MS = 1_800_000L

    /**
     * Callers of the reply path lock this same object, so replies and handle() never send at once.
     */
    val sendLock = ReentrantLock()

    /**
     * Hex SHA-256 of the string's UTF-8 bytes; the send log is given these hashes, not the number
     * or the text.
     */
    private fun sha(s: String): String =
        LinkCrypto.hex(LinkCrypto.sha256(s.toByteArray()))

    /** Digits-only form of a destination number, without a leading country code 1 on 11-digit numbers. */
    fun digits(to: String): String =
        to.filter { it.isDigit() }.let { if (it.length == 11 && it.startsWith("1")) it.substring(1) else it }

    /** Sign-in codes that arrived in recent SMS/MMS; throws if the SMS inbox can't be read. */
    fun recentCodesOrThrow(ctx: Context): List<String> {
        // SMS inbox.
        val since = System.currentTimeMillis() - CODE_WINDOW_MS
        val out = mutableSetOf<String>()
        val cur = ctx.contentResolver.query(
            Uri.parse("content://sms/inbox"), arrayOf("address", "body"),
            "date >= ?", arrayOf(since.toString()), null,
        ) ?: throw IllegalStateException("no inbox")
        cur.use { c ->
            while (c.moveToNext()) {
                val addr = c.getString(0)
                val body = c.getString(1) ?: continue
                // The third argument is true when the sender is not a saved contact; MMS parts
                // below always pass true because no sender is read for them.
                if (Codes.isCodeMessage(addr, body, !CommandHandler.isContact(ctx, addr))) out.addAll(Codes.tokens(body))
            }
        }
        // MMS text/plain parts: best effort, a failure here keeps the codes found in SMS.
        try {
            val mids = mutableListOf<Long>()
            // MMS rows store date in seconds, unlike SMS rows in milliseconds, hence since / 1000;
            // msg_box = 1 keeps only received messages.
            ctx.contentResolver.query(
                Uri.parse("content://mms"), arrayOf("_id"),
                "date >= ? AND msg_box = 1", arrayOf((since / 1000).toString()), null,
            )?.use { c -> while (c.moveToNext()) mids.add(c.getLong(0)) }
            // At most 50 recent MMS are opened, one part query each, to bound the cost of a send.
            for (mid in mids.take(50)) {
                ctx.contentResolver.query(
                    Uri.parse("content://mms/part"), arrayOf("text"),
                    "mid = ? AND ct = 'text/plain'", arrayOf(mid.toString()), null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        val t = c.getString(0) ?: continue
                        if (Codes.isCodeMessage(null, t, true)) out.addAll(Codes.tokens(t))
                    }
                }
            }
        } catch (_: Throwable) { /* MMS parts unreadable on this ROM: codes from SMS only */ }
        // Collected in a set, so a code seen in several messages is listed once.
        return out.toList()
    }

    /** Recent texts the PHONE itself sent to this number (for the split-code check below), oldest first. */
    private fun recentSentTo(ctx: Context, to: String): List<String> = runCatching {
        val since = System.currentTimeMillis() - CODE_WINDOW_MS
        val want = digits(to)
        val out = mutableListOf<String>()
        ctx.contentResolver.query(
            Uri.parse("content://sms/sent"), arrayOf("address", "body"),
            "date >= ?", arrayOf(since.toString()), "date DESC",
        )?.use { c ->
            while (c.moveToNext() && out.size < 10) {
                val addr = c.getString(0) ?: ""
                if (digits(addr) == want) c.getString(1)?.let { out.add(it) }
            }
        }
        // Read newest first to keep the latest ten; the pieces are put together in the order sent.
        out.asReversed()
    }.getOrDefault(emptyList())

    /** The send path. */
    fun handle(ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, p: JSONObject): List<LinkStore.Item> {
        if (store.state == "readonly" || c.readOnly) return listOf(result(id, p, "blocked", "E_READ_ONLY", "this phone is a read-only copy: nothing can be sent"))
        if (!c.sendingOn) return listOf(result(id, p, "blocked", "E_READ_ONLY", "sending from this computer is turned off on the phone"))

        val to = p.optString("to")
        val text = p.optString("text")
        if (!Regex("^\\+?[0-9]{3,20}$").matches(to) || text.isEmpty() || text.length > 1600)
            return listOf(result(id, p, "blocked", "E_BAD_INPUT", "the number or the text is not one the phone can send"))

        // One send at a time.
        if (!sendLock.tryLock(30, TimeUnit.SECONDS))
            return listOf(result(id, p, "blocked", "E_BUSY", "another text is being sent; try again in a minute"))
        // The lock is held from the code check through logging and sending, so two requests can't
        // both pass the same code, count or duplicate check, nor each carry half of a code.
        try {
            // Hard gate: never send text that carries a recent sign-in code, whole or split across the
            // recent texts the phone sent to this number. Fail closed if the codes can't be read.
            val recentCodes = try {
                recentCodesOrThrow(ctx)
            } catch (_: Throwable) {
                return listOf(result(id, p, "blocked", "E_CODE_BLOCKED", "the phone could not check for sign-in codes, so nothing was sent"))
            }
            val extra = p.optJSONArray("extraCodes")
            // Codes sent by the computer only add to the phone's own list; they can never remove one.
            val codes = recentCodes + (extra?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList())
            if (codes.isNotEmpty()) {
                if (Codes.textHasCode(text, codes)) return listOf(result(id, p, "blocked", "E_CODE_BLOCKED", "the text holds a sign-in code that arrived in the last 30 minutes"))
                // The new text goes last, after earlier texts to the same number, so a code split
                // between those texts and this one is still found.
                val span = (recentSentTo(ctx, to) + text).joinToString("\n")
                if (Codes.codeInPieces(span, codes)) return listOf(result(id, p, "blocked", "E_CODE_BLOCKED", "the text holds a sign-in code that arrived in the last 30 minutes"))
            }

            // Rate limits on the PHONE's clock, clamped to the hard ceilings.
            val lim = p.optJSONObject("limits") ?: c.limits
            val capHour = minOf(CEIL_HOUR, lim.optInt("rateHour", CEIL_HOUR))
            val capDay = minOf(CEIL_DAY, lim.optInt("rateDay", CEIL_DAY))
            val capRec = minOf(CEIL_RECIPIENT_HOUR, lim.optInt("perRecipientHour", CEIL_RECIPIENT_HOUR))
            val now = System.currentTimeMillis()
            // Hashing the digits form makes "+1 (555) 123-4567" and "5551234567" count as the same
            // recipient.
            val recSha = sha(digits(to))
            if (store.sendsSince(now - 3_600_000) >= capHour ||
                store.sendsSince(now - 86_400_000) >= capDay ||
                store.sendsSince(now - 3_600_000, recSha) >= capRec)
                return listOf(result(id, p, "blocked", "E_RATE_LIMIT", "too many texts sent from computers in the last hour or day"))

            val dup = store.recentSame(now - 10 * 60_000, recSha, sha(text))
            // repeat only overrides the duplicate check when the earlier identical send came from
            // this same computer.
            if (dup != null && !(p.optBoolean("repeat") && dup == c.dev))
                return listOf(result(id, p, "blocked", "E_DUPLICATE_SEND", "the same text went to the same number in the last 10 minutes"))

            // Record the attempt before sending.
            val logId = store.logSend(c.dev, recSha, sha(text), "sending", p.optString("attemptId"))

            val (ok, err) = sendSms(ctx, to, text)
            val messageId = if (ok) findSent(ctx, to, text, now) else null
            store.setSendState(logId, if (ok) "sent" else "failed")
            notice(ctx, c.name, to, ok)
            return if (ok) listOf(result(id, p, "sent", null, "sent as a text message", messageId))
            else listOf(result(id, p, "failed", "E_SEND_FAILED", err))
        } finally {
            sendLock.unlock()
        }
    }

    /** Gates for the notification-reply path: the blocking code and reason, or null when the reply may go out. */
    fun gates(ctx: Context, store: LinkStore, c: LinkStore.Computer, toKey: String, text: String, repeat: Boolean): Pair<String, String>? {
        if (store.state == "readonly" || c.readOnly)
            return "E_READ_ONLY" to "this phone is a read-only copy: nothing can be sent"
        if (!c.sendingOn)
            return "E_READ_ONLY" to "sending from this computer is turned off on the phone"
        // A failure reading either the inbox or NotifyHub's codes blocks the reply.
        val codes = try { recentCodesOrThrow(ctx) + NotifyHub.recentCodes() } catch (_: Throwable) {
            return "E_CODE_BLOCKED" to "the phone could not check for sign-in codes, so nothing was sent"
        }
        if (codes.isNotEmpty() && Codes.textHasCode(text, codes))
            return "E_CODE_BLOCKED" to "the reply holds a sign-in code that arrived in the last 30 minutes"
        val capHour = minOf(CEIL_HOUR, c.limits.optInt("rateHour", CEIL_HOUR))
        val capDay = minOf(CEIL_DAY, c.limits.optInt("rateDay", CEIL_DAY))
        val capRec = minOf(CEIL_RECIPIENT_HOUR, c.limits.optInt("perRecipientHour", CEIL_RECIPIENT_HOUR))
        val now = System.currentTimeMillis()
        // toKey is hashed as given, not reduced with digits(), so logReply must be passed the same
        // key for the rate and duplicate counts to match.
        val recSha = sha(toKey)
        if (store.sendsSince(now - 3_600_000) >= capHour ||
            store.sendsSince(now - 86_400_000) >= capDay ||
            store.sendsSince(now - 3_600_000, recSha) >= capRec)
            return "E_RATE_LIMIT" to "too many sends from computers in the last hour or day"
        val dup = store.recentSame(now - 10 * 60_000, recSha, sha(text))
        if (dup != null && !(repeat && dup == c.dev))
            return "E_DUPLICATE_SEND" to "the same reply went to the same conversation in the last 10 minutes"
        return null
    }

    fun logReply(store: LinkStore, c: LinkStore.Computer, toKey: String, text: String, attempt: String): Long =
        store.logSend(c.dev, sha(toKey), sha(text), "sending", attempt)

    private fun sendSms(ctx: Context, to: String, text: String): Pair<Boolean, String> {
        val sm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
        val parts = sm.divideMessage(text)
        // A fresh action per send keeps this receiver from hearing the results of any earlier
        // send.
        val action = "com.renmerel.phoneclone.SENT.${System.nanoTime()}"
        // One count per part; each part's sent callback counts down once.
        val latch = CountDownLatch(parts.size)
        var err: String? = null
        val recv = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                // Only the first failing part sets the message; later results still count down.
                if (resultCode != android.app.Activity.RESULT_OK && err == null) err = "the phone's network did not accept it"
                latch.countDown()
            }
        }
        ctx.registerReceiver(recv, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        try {
            val sent = ArrayList<PendingIntent>()
            for (i in parts.indices)
                // A distinct request code per part keeps the PendingIntents apart, since they
                // share one Intent and would otherwise collapse into one.
                sent.add(PendingIntent.getBroadcast(ctx, i, Intent(action).setPackage(ctx.packageName),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE))
            val del = ArrayList<PendingIntent>()
            for (i in parts.indices)
                // Delivery reports use another action and request codes from 100, so the receiver
                // never counts them; texts up to 1600 chars split into far fewer than 100 parts.
                del.add(PendingIntent.getBroadcast(ctx, 100 + i, Intent(action + ".DELIVERED").setPackage(ctx.packageName),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE))
            sm.sendMultipartTextMessage(to, null, parts, sent, del)
            // After 60 s this reports failure even if the parts go out later.
            if (!latch.await(60, TimeUnit.SECONDS)) return false to "no answer from the phone's network within a minute"
            val e = err
            return (e == null) to (e ?: "")
        } catch (_: SecurityException) {
            return false to "the app is not allowed to send texts"
        } catch (_: Exception) {
            return false to "the phone could not send it"
        } finally {
            // Wrapped because unregistering can throw if registration did not take.
            runCatching { ctx.unregisterReceiver(recv) }
        }
    }

    /** Best-effort local id of the row the default SMS app wrote for this send. */
    private fun findSent(ctx: Context, to: String, text: String, since: Long): Long? = runCatching {
        // Rows up to 5 s before the send start are accepted; the newest row with the same digits
        // and exact body wins, and any query error gives null.
        val want = digits(to)
        var out: Long? = null
        ctx.contentResolver.query(
            Uri.parse("content://sms/sent"), arrayOf("_id", "address", "body"),
            "date >= ?", arrayOf((since - 5000).toString()), "_id DESC",
        )?.use { c ->
            while (c.moveToNext() && out == null) {
                if (digits(c.getString(1) ?: "") == want && c.getString(2) == text) out = c.getLong(0)
            }
        }
        out
    }.getOrNull()

    private fun result(id: String, p: JSONObject, state: String, code: String?, detail: String, messageId: Long? = null): LinkStore.Item {
        return LinkStore.Item.json(
            JSONObject()
                .put("t", "send-result").put("id", id)
                .put("draftId", p.optString("draftId"))
                .put("attemptId", p.optString("attemptId"))
                .put("state", state)
                .put("code", code ?: JSONObject.NULL)
                .put("detail", detail)
                .put("messageId", messageId ?: JSONObject.NULL)
                .put("channel", "sms")
                .put("at", System.currentTimeMillis())
                .toString()
        )
    }

    private fun notice(ctx: Context, pcName: String, to: String, ok: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel("actions") == null)
            nm.createNotificationChannel(NotificationChannel("actions", ctx.getString(R.string.channel_actions), NotificationManager.IMPORTANCE_DEFAULT))
        val notif = Notification.Builder(ctx, "actions")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(if (ok) R.string.notice_sent_title else R.string.notice_send_failed_title))
            .setContentText(ctx.getString(R.string.notice_sent_body, pcName, to))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(ctx, 2, Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE)
            ).build()
        // An id from the clock (100 to 100099) keeps a new notice from usually replacing the one
        // before it.
        try { nm.notify((System.currentTimeMillis() % 100000).toInt() + 100, notif) } catch (_: Throwable) {}
    }
}
