/*
 * Carries out call requests from a paired computer and turns each outcome into a single JSON reply
 * item. handle checks the computer's NotifyHub settings first, then sends "place" to place and
 * "answer", "decline" or "hangup" to act. act finds the call notification through NotifyListener,
 * checks that a dialer posted it and that the call is in the right state, then fires the
 * notification's own action or falls back to Telecom. place validates the number, permission and
 * whether a call is in progress, applies the rate limit kept in the shared placed deque, and
 * starts the call through Telecom. Every path returns through answer.
 */
package com.renmerel.phoneclone.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import com.renmerel.phoneclone.FeatureNotice
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.PairLogic
import com.renmerel.phoneclone.R
import java.util.concurrent.ConcurrentLinkedDeque
import org.json.JSONObject

/**
 * Places, answers, declines and hangs up phone calls on request from a paired computer.
 */
object CallHandler {
    /**
     * An optional leading plus followed by 7 to 15 digits and nothing else, so "+12345678" passes
     * and "123 456 78" fails on the space.
     */
    private val NUMBER = Regex("^\\+?[0-9]{7,15}$")
    /**
     * Times in milliseconds of calls placed from computers, oldest at the front. It is shared
     * across threads and is only read or changed inside synchronized(placed) in place.
     */
    private val placed = ConcurrentLinkedDeque<Long>()

    fun handle(
        ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, p: JSONObject
    ): List<LinkStore.Item> {
        val settings = NotifyHub.settings(store, c)
        // The request is refused unless notification access is on and the computer's settings have
        // own, on and callsOn all true.
        if (!NotifyHub.enabled(ctx) || !settings.own || !settings.on || !settings.callsOn)
            return answer(id, false, "E_CALLS_OFF", "calls are not on for this computer")
        return when (p.optString("do")) {
            "place" -> place(ctx, c, id, p.optString("number"))
            "answer", "decline", "hangup" -> {
                val reply = act(ctx, id, p.optString("do"), p.optString("nid"))
                // Reads back the reply that act built. If its first item is not valid JSON, ok is
                // null and no notice is shown.
                val ok = runCatching {
                    JSONObject(String(reply.first().plain, Charsets.UTF_8)).optBoolean("ok")
                }.getOrNull()
                // Tell the user when a computer's call action went through.
                if (ok == true) {
                    FeatureNotice.call(ctx, c, p.optString("do"))
                }
                reply
            }
            else -> answer(id, false, "E_BAD_INPUT", "unknown call action")
        }
    }

    /** Fire the call notification's own answer, decline or hang-up action, falling back to
     * Telecom when there is none or it cannot be sent. */
    private fun act(ctx: Context, id: String, what: String, nid: String): List<LinkStore.Item> {
        // The notification id must be exactly 16 lowercase hex characters, so uppercase hex is
        // rejected.
        if (!nid.matches(Regex("^[0-9a-f]{16}$")))
            return answer(id, false, "E_BAD_INPUT", "no call named")
        // A null live means the notification listener is not connected, so there are no
        // notifications to search.
        if (NotifyListener.live == null)
            return answer(id, false, "E_CALLS_OFF", "the phone's notification access is off")
        val sbn = NotifyListener.findByNid(nid)
            ?: return answer(id, false, "E_NOTIF_GONE", "the call is no longer there")
        val n = sbn.notification
        if (n.category != Notification.CATEGORY_CALL)
            return answer(id, false, "E_NO_ACTION", "that is not a call")
        // Only the phone's own calls: those posted by a known dialer or by the default dialer.
        val default = runCatching {
            (ctx.getSystemService(TelecomManager::class.java)).defaultDialerPackage
        }.getOrNull()
        // If the default dialer lookup throws, default is null and only the NotifyRules.DIALERS
        // list can match.
        val isCallApp = sbn.packageName in NotifyRules.DIALERS || sbn.packageName == default
        if (!isCallApp) return answer(id, false, "E_NO_ACTION", "that is not the phone's own call")
        val ci = NotifyListener.callInfo(n)
        // When callInfo returns null, callType is empty and fails both state checks below.
        val callType = ci?.optString("type").orEmpty()
        // Answer and decline only apply to a call that is ringing; hang-up only to a call
        // that is under way.
        if ((what == "answer" || what == "decline") && callType != "incoming" && callType != "screening")
            return answer(id, false, "E_NO_ACTION", "nothing is ringing")
        if (what == "hangup" && callType != "ongoing")
            return answer(id, false, "E_NO_ACTION", "no call is under way")
        NotifyListener.callIntent(n, what)?.let { pi ->
            val opts = runCatching {
                // Asks for background activity starts to be allowed when the intent is sent. If
                // building these options throws, opts is null and the plain send() is used.
                android.app.ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                    android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
            }.getOrNull()
            // A send that throws is not treated as success and falls through to the Telecom path.
            if (runCatching {
                    if (opts != null) pi.send(ctx, 0, null, null, null, null, opts) else pi.send()
                }.isSuccess)
                return answer(id, true, null, null,
                    JSONObject().put("state", stateWord(what)).put("via", "style"))
        }
        // No usable action to fire (or its send failed): fall back to Telecom with the
        // ANSWER_PHONE_CALLS permission. With more than one call the intended one cannot be
        // chosen, so no.
        val callCount = NotifyListener.active().count {
            it.notification.category == Notification.CATEGORY_CALL && NotifyListener.callInfo(it.notification) != null
        }
        if (callCount == 1 && ctx.checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS)
            == PackageManager.PERMISSION_GRANTED) {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            if (runCatching {
                    // acceptRingingCall returns nothing, so success is set to true by hand.
                    // Decline and hang-up both use endCall, and if it returns false the code falls
                    // through to the final failure.
                    if (what == "answer") {
                        tm.acceptRingingCall()
                        true
                    } else tm.endCall()
                }.getOrNull() == true)
                return answer(id, true, null, null,
                    JSONObject().put("state", stateWord(what)).put("via", "telecom"))
        }
        return answer(id, false, "E_NO_ACTION", "answer it on the phone")
    }

    /**
     * Any action other than answer or decline maps to "ended".
     */
    private fun stateWord(what: String) =
        if (what == "answer") "answered" else if (what == "decline") "declined" else "ended"

    private fun place(ctx: Context, c: LinkStore.Computer, id: String, number: String): List<LinkStore.Item> {
        if (!NUMBER.matches(number)) return answer(id, false, "E_BAD_INPUT", "a number is 7 to 15 digits")
        if (ctx.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED)
            return answer(id, false, "E_PERMISSION", "the app may not place calls")
        // A call notification with call info counts as a call in progress.
        if (NotifyListener.active().any { it.notification.category == Notification.CATEGORY_CALL
                && NotifyListener.callInfo(it.notification) != null })
            return answer(id, false, "E_PHONE_IN_CALL", "a call is under way")
        // Rate limit: 10/hour, 30/day, at least 20 s between calls.
        val now = System.currentTimeMillis()
        synchronized(placed) {
            // Entries are added in time order, so removing from the front until the front is
            // within 24 hours drops every older entry.
            while (placed.peekFirst()?.let { now - it > 86_400_000 } == true) placed.pollFirst()
            val lastHour = placed.count { now - it < 3_600_000 }
            val last = placed.peekLast()
            // If the last call was 15 s ago, or 10 calls fall within the past hour, or 30 entries
            // remain from the past day, the request is refused. Each accepted attempt is recorded
            // before placeCall, so an attempt that later fails still counts.
            if ((last != null && now - last < 20_000) || lastHour >= 10 || placed.size >= 30)
                return answer(id, false, "E_RATE_LIMIT", "too many calls placed from computers")
            placed.addLast(now)
        }
        val started = runCatching {
            ctx.getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", number, null), null)
        }.isSuccess
        if (!started) return answer(id, false, "E_SEND_FAILED", "the phone did not start the call")
        // A local notice makes the dialing discoverable.
        runCatching {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("actions") == null)
                nm.createNotificationChannel(NotificationChannel("actions",
                    ctx.getString(R.string.channel_actions), NotificationManager.IMPORTANCE_DEFAULT))
            // The notification id ranges from 950 to 100949. For example, a now ending in 12345
            // gives 13295.
            nm.notify((now % 100000).toInt() + 950,
                Notification.Builder(ctx, "actions").setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(ctx.getString(R.string.call_placed_notice, PairLogic.clean(c.name)))
                    .setAutoCancel(true).build())
        }
        return answer(id, true, null, null,
            JSONObject().put("state", "placing").put("via", "app"))
    }

    /**
     * Adds the reply fields on top of extra when it is given. An error code adds an err object
     * whose msg becomes "" when null.
     */
    private fun answer(id: String, ok: Boolean, code: String?, msg: String?,
                       extra: JSONObject? = null): List<LinkStore.Item> {
        val j = extra ?: JSONObject()
        j.put("t", "reply").put("id", id).put("ok", ok)
        if (code != null) j.put("err", JSONObject().put("code", code).put("msg", msg ?: ""))
        return listOf(LinkStore.Item.json(j.toString()))
    }
}
