/*
 * Forwards the phone's notifications to linked computers and carries out the replies and
 * dismissals those computers ask for. The listener's posted and removed calls are handed to one
 * single-thread worker. For each computer, the worker filters each notification through the rules,
 * duplicate checks, pacing and listening checks, then gathers the survivors into batches that go
 * into the store's outbox a moment later. Per-computer state (what was sent, rate limiters,
 * pending batches, held retries) lives in plain maps that the worker updates. Requests from a
 * computer (snapshot, reply, dismiss, status, settings) first check that notifications are enabled
 * and on for that computer, and answer with reply items built by answer.
 */
package com.renmerel.phoneclone.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.renmerel.phoneclone.Codes
import com.renmerel.phoneclone.FeatureGate
import com.renmerel.phoneclone.FeatureNotice
import com.renmerel.phoneclone.LinkService
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.PairLogic
import com.renmerel.phoneclone.R
import com.renmerel.phoneclone.RelayClient
import com.renmerel.phoneclone.SendHandler
import com.renmerel.phoneclone.notify.NotifyRules.Limiter
import com.renmerel.phoneclone.notify.NotifyRules.Recent

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/** Ties the notification listener to the rules, the outbox and the linked computers. */
object NotifyHub {
    /**
     * setFromComputer keeps at most this many package names from each of the off and on_apps
     * lists; the rest are dropped.
     */
    private const val MAX_APPS = 500
    /**
     * defaultListening counts a device as listening if the relay saw it less than 45 seconds ago.
     */
    private const val SEEN_WINDOW_MS = 45_000
    /**
     * When the outbox holds more than this many items, new notifications are counted as "backlog"
     * and not queued.
     */
    private const val BACKLOG = 200

    // A single worker runs everything the listener asks for, so the listener's
    // own thread never waits on the network.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * For each device, the record of what was last sent per nid, used for the duplicate, too-soon
     * and first checks; entries are forgotten on rate-limit drops and on removal.
     */
    private val recent = HashMap<String, Recent>()          // per computer
    private val limits = HashMap<String, Limiter>()         // per computer
    /**
     * Items waiting per device for sendBatch. The first item added schedules the send, and later
     * ones ride along until sendBatch takes the list away.
     */
    private val batch = HashMap<String, MutableList<JSONObject>>()
    /**
     * Removed notifications waiting per device as (nid, post time, reason), sent together by
     * sendGone.
     */
    private val goneBatch = HashMap<String, MutableList<Triple<String, Long, String>>>()
    /**
     * Time each device was last heard through heard(). Within 30 seconds of that, the device
     * counts as listening without asking the relay.
     */
    private val lastCommand = ConcurrentHashMap<String, Long>()

    /** Counters of what was held back, and why; kept in memory only. */
    val counts = ConcurrentHashMap<String, Int>()
    /**
     * Running total per device of items put into the outbox by sendBatch, reported as "sent" by
     * statusJson.
     */
    val sent = ConcurrentHashMap<String, Int>()
    /**
     * Set when a call notification goes out. statusJson copies it only for own computers with
     * notifications and calls on.
     */
    @Volatile var lastCall: JSONObject? = null       // surfaced only when notifications are on too

    /** Is anyone there to see it. */
    @Volatile var listening: (LinkStore, String) -> Boolean = ::defaultListening
    /**
     * Time of the last relay lookup. It is stamped before the lookup, so a failing relay is not
     * asked again for ten seconds.
     */
    @Volatile private var seenAt = 0L
    /**
     * Device to last-seen millis, as reported by the relay. It is replaced whole on each lookup,
     * never edited in place.
     */
    @Volatile private var seen: Map<String, Long> = emptyMap()

    /**
     * If the resource cannot be read, notifications count as disabled, and every entry point below
     * returns early.
     */
    fun enabled(ctx: Context) = runCatching { ctx.resources.getBoolean(R.bool.notifications) }.getOrDefault(false)

    /**
     * Reads this device's app choices from the JSON stored under "notifApps:<dev>". Missing or
     * unparsable JSON gives an empty object: all apps allowed (all defaults to true) and both
     * lists empty. own holds only for the user's own, writable computers.
     */
    fun settings(store: LinkStore, c: LinkStore.Computer): NotifyRules.Settings {
        val apps = runCatching { JSONObject(store.get("notifApps:${c.dev}") ?: "{}") }.getOrDefault(JSONObject())
        fun set(key: String): Set<String> {
            val a = apps.optJSONArray(key) ?: return emptySet()
            // Entries rejected by pkgOk are dropped from the set.
            return (0 until a.length()).map { a.optString(it) }.filter(NotifyRules::pkgOk).toSet()
        }
        return NotifyRules.Settings(
            own = c.whose == "own" && !c.readOnly,
            on = FeatureGate.isOn(store, c.dev, "notifs"),
            allApps = apps.optBoolean("all", true),
            appsOn = set("on"), appsOff = set("off"),
            callsOn = FeatureGate.isOn(store, c.dev, "calls"),
        )
    }

    /** The computer spoke just now; it counts as listening for a while. */
    fun heard(dev: String) { lastCommand[dev] = System.currentTimeMillis() }

    /** Has this computer been heard from lately. */
    private fun defaultListening(store: LinkStore, dev: String): Boolean {
        val now = System.currentTimeMillis()
        // A device never heard from reads as time 0, so this test fails and the relay data
        // decides.
        if (now - (lastCommand[dev] ?: 0) < 30_000) return true
        // What the relay last saw of each device is fetched at most every ten seconds.
        if (now - seenAt > 10_000) {
            seenAt = now
            val relay = store.relay; val link = store.linkIdHex; val token = store.token
            if (relay != null && link != null && token != null) {
                // Device entries without dev, or with a seen time Instant cannot parse, are
                // skipped. A reply without a devices array empties the map. If relay, link or
                // token is missing, the old map stays.
                seen = RelayClient.devices(relay, link, token).json?.optJSONArray("devices")?.let { a ->
                    (0 until a.length()).mapNotNull { a.getJSONObject(it) }
                        .mapNotNull { d -> runCatching { d.getString("dev") to Instant.parse(d.getString("seen")).toEpochMilli() }.getOrNull() }
                        .toMap()
                } ?: emptyMap()
            }
        }
        // Example: seen 40 s ago gives 40,000 < 45,000, so listening; seen 50 s ago gives away; an
        // unknown device reads as 0 and is away.
        return now - (seen[dev] ?: 0) < SEEN_WINDOW_MS
    }

    /**
     * Starts a reason at 1 or adds 1 to it.
     */
    private fun count(reason: String) { counts.merge(reason, 1) { a, b -> a + b } }

    fun connected(ctx: Context) {
        Log.i("PhoneClone", "notify: listener connected")
    }

    /**
     * Returns at once. The work runs on the worker in arrival order, and a failure there is only
     * logged by exception class name.
     */
    fun posted(ctx: Context, r: NotifyListener.Read) {
        if (!enabled(ctx)) return
        worker.execute { runCatching { postedNow(ctx, r) }.onFailure { Log.w("PhoneClone", "notify: ${it.javaClass.simpleName}") } }
    }

    private fun postedNow(ctx: Context, r: NotifyListener.Read) {
        val store = LinkStore.get(ctx)
        val computers = store.computers()
        if (computers.isEmpty()) return
        // Title and text are cleaned, then cover hides any codes in them.
        val raw = NotifyRules.clean(r.facts.convTitle ?: r.facts.title, NotifyRules.TITLE_MAX, false)
        val text = NotifyRules.clean(r.facts.text, NotifyRules.TEXT_MAX, true)
        // cut is true when cover hid something. The unmasked title and text then go to noteCodes,
        // so recentCodes can offer them on the phone.
        val (vTitle, vText, cut) = NotifyRules.cover(raw, text)
        if (cut) noteCodes("$raw\n$text")   // remembered on the phone only
        // nid is the row id the computer sees; the same nid ties together later updates, removals,
        // replies and dismissals.
        val nid = NotifyRules.nid(r.facts.key)
        // The hash covers the shown text plus the call type, the reply flag and clearable, so a
        // change in any of them is new content, not a duplicate.
        val hash = NotifyRules.contentHash(vTitle, vText + (r.call?.optString("type") ?: ""), r.reply, r.facts.clearable)
        val now = System.currentTimeMillis()
        for (c in computers) {
            val set = settings(store, c)
            val decision = NotifyRules.decide(r.facts, set)
            // Any decision other than the two send values is itself used as the counter reason.
            if (decision != NotifyRules.SEND && decision != NotifyRules.SEND_CALL) { count(decision); continue }
            if (c.paused) { count("paused"); continue }
            // Nothing goes out unless the link notice can be shown.
            if (!LinkService.noticeCanShow(ctx)) { count("notice-off"); continue }
            val recent = recent.getOrPut(c.dev) { Recent() }
            // A duplicate is the same nid with the same hash as the last send to this computer.
            if (recent.dup(nid, hash)) { count("dup"); continue }
            // Too soon after the last one for this notification: it is held and
            // tried again after a short wait.
            if (decision == NotifyRules.SEND && recent.tooSoon(nid, now)) {
                count("too-soon")
                // late keeps only the newest Read per key. Only the first held copy schedules a
                // retry. Example: sent at t=0, held at 0.5 s (retry at 2.6 s), updated at 1.0 s
                // (no new timer). At 2.6 s the 1.0 s version is run through postedNow for every
                // computer.
                if (late.put(r.facts.key, r) == null) {
                    worker.schedule({ runCatching { late.remove(r.facts.key)?.let { postedNow(ctx, it) } } },
                        2100L, TimeUnit.MILLISECONDS)
                }
                continue
            }
            // Only sent while the computer is listening.
            if (!listening(store, c.dev)) { count("away"); continue }
            // Held back while the outbox is backed up.
            if (store.outboxCount() > BACKLOG) { count("backlog"); continue }
            // Worked out before the put below, so it is true only the first time this nid reaches
            // this computer.
            val first = !recent.has(nid)
            if (decision == NotifyRules.SEND_CALL) {
                // Built from the call details (or an empty object), with the package, whether call
                // details existed, and the time.
                lastCall = (r.call ?: JSONObject()).put("pkg", r.facts.pkg).put("style", r.call != null).put("at", now)
            }
            val item = NotifyRules.itemJson(r.facts, r.app, vTitle, vText, cut, first, r.reply, if (decision == NotifyRules.SEND_CALL) r.call else null)
            // Recorded before sending, so a repeat post within the batch wait is caught as a
            // duplicate.
            recent.put(nid, Recent.Sent(r.facts.post, hash, now))
            val list = batch.getOrPut(c.dev) { mutableListOf() }
            // An update to a notification already waiting in the batch replaces its row.
            list.removeAll { it.optString("nid") == nid }   // one row per notification, the newest wins
            list.add(item)
            // A call goes at once; other notifications are gathered for a second.
            if (list.size == 1) worker.schedule({ runCatching { sendBatch(ctx, c.dev) } },
                if (decision == NotifyRules.SEND_CALL) 0L else 1000L, TimeUnit.MILLISECONDS)
        }
    }

    private fun sendBatch(ctx: Context, dev: String) {
        // Taking the list away means the next notification starts a fresh batch and a fresh timer.
        val list = batch.remove(dev) ?: return
        if (list.isEmpty()) return
        val store = LinkStore.get(ctx)
        // If the computer was unlinked meanwhile, the items are dropped.
        val c = store.computer(dev) ?: return
        val limiter = limits.getOrPut(dev) { Limiter() }
        var remaining: List<JSONObject> = list
        while (remaining.isNotEmpty()) {
            val part = remaining.take(NotifyRules.ITEMS_MAX)
            // take says how many of this part may go now. Example: if it allows 3 of a part of 10,
            // those 3 are queued and the loop continues with the other 7 as the next part.
            val allowed = limiter.take(part.size, System.currentTimeMillis())
            if (allowed <= 0) {
                // Over the rate limit: these are dropped and forgotten, so they can go later.
                count("rate")
                // Forgetting them lets the same notifications pass the duplicate check when they
                // are posted again.
                for (i in part) recent[dev]?.remove(i.optString("nid"))
                remaining = remaining.drop(part.size)
                continue
            }
            // Each allowed part becomes one message in this computer's outbox.
            store.enqueue(c.dev, listOf(LinkStore.Item.json(NotifyRules.notifJson(part.take(allowed), System.currentTimeMillis()).toString())))
            sent.merge(dev, allowed) { a, b -> a + b }
            remaining = remaining.drop(allowed)
        }
        LinkService.flushSoon(ctx)
    }

    /**
     * Only computers that recent shows were sent this nid get a removal row, and the nid is
     * forgotten for them either way.
     */
    fun removed(ctx: Context, key: String, post: Long, why: String) {
        if (!enabled(ctx)) return
        worker.execute { runCatching {
            val nid = NotifyRules.nid(key)
            val store = LinkStore.get(ctx)
            for (c in store.computers()) {
                if (recent[c.dev]?.remove(nid) == null) continue
                // Only for computers that still get notifications.
                if (!settings(store, c).let { it.own && it.on } || c.paused) continue
                if (!LinkService.noticeCanShow(ctx)) continue
                goneBatch.getOrPut(c.dev) { mutableListOf() }.add(Triple(nid, post, why))
                // The first row in a list schedules sendGone two seconds later; later rows join
                // it.
                if (1 == goneBatch[c.dev]?.size) worker.schedule({ runCatching { sendGone(ctx, c.dev) } }, 2000L, TimeUnit.MILLISECONDS)
            }
        } }
    }

    private fun sendGone(ctx: Context, dev: String) {
        val list = goneBatch.remove(dev) ?: return
        val store = LinkStore.get(ctx)
        val c = store.computer(dev) ?: return
        // Up to 100 removals per message; for example, 250 become messages of 100, 100 and 50.
        for (part in list.chunked(100)) {
            store.enqueue(c.dev, listOf(LinkStore.Item.json(NotifyRules.goneJson(part, System.currentTimeMillis()).toString())))
        }
        LinkService.flushSoon(ctx)
    }

    /** Sends the notifications now showing on the phone to this computer, newest
      *  first. At most once a minute per computer. */
    fun snapshot(ctx: Context, store: LinkStore, c: LinkStore.Computer) {
        // A snapshot needs the listener to be connected.
        if (!enabled(ctx) || NotifyListener.live == null) return
        // Counted as heard even when the minute limit below stops the snapshot.
        heard(c.dev)
        val now = System.currentTimeMillis()
        // The time is stamped before the settings checks, so a refused snapshot also uses up the
        // minute.
        if (now - (lastSnapshot[c.dev] ?: 0) < 60_000) return
        lastSnapshot[c.dev] = now
        val set = settings(store, c)
        // Checked here so nothing is queued for a refused computer. The settings are read again on
        // the worker.
        if (c.paused || !set.own || !set.on || !LinkService.noticeCanShow(ctx)) return
        worker.execute { runCatching {
            val set = settings(store, c)
            val out = mutableListOf<JSONObject>()
            val recent = recent.getOrPut(c.dev) { Recent() }
            // Newest first, stopping at SNAPSHOT_ITEMS rows.
            for (n in NotifyListener.active().sortedByDescending { it.postTime }) {
                if (out.size >= NotifyRules.SNAPSHOT_ITEMS) break
                val r = runCatching { NotifyListener.read(ctx, n, null) }.getOrNull() ?: continue
                // Only plain SEND notifications are listed; calls and filtered ones are left out.
                if (NotifyRules.decide(r.facts, set) != NotifyRules.SEND) continue
                val raw = NotifyRules.clean(r.facts.convTitle ?: r.facts.title, NotifyRules.TITLE_MAX, false)
                val text = NotifyRules.clean(r.facts.text, NotifyRules.TEXT_MAX, true)
                val (vTitle, vText, cut) = NotifyRules.cover(raw, text)
                val nid = NotifyRules.nid(r.facts.key)
                out.add(NotifyRules.itemJson(r.facts, r.app, vTitle, vText, cut, !recent.has(nid), r.reply))
                // Recorded like a normal send, so an unchanged notification posted later is a
                // duplicate of its snapshot row.
                recent.put(nid, Recent.Sent(r.facts.post, NotifyRules.contentHash(vTitle, vText, r.reply, r.facts.clearable), now))
            }
            // A large snapshot is split into parts that share one id; the last part
            // is marked as such.
            val id = (0 until 4).joinToString("") { "%02x".format((Math.random() * 256).toInt()) }
            val chunks = mutableListOf<List<JSONObject>>()
            var cur = mutableListOf<JSONObject>(); var sz = 0
            for (item in out) {
                val s = item.toString().length
                // Parts are filled by string length. Example with a limit of 100 and items of 60,
                // 50 and 30: parts [60] and [50, 30]. An item over the limit still fills a part of
                // its own.
                if (cur.isNotEmpty() && sz + s > NotifyRules.SNAPSHOT_BYTES) { chunks.add(cur); cur = mutableListOf(); sz = 0 }
                cur.add(item); sz += s
            }
            // The last part is always added, so an empty snapshot still sends one empty part
            // marked last.
            chunks.add(cur)
            for ((i, part) in chunks.withIndex())
                // Only the part with the highest index carries the last mark.
                store.enqueue(c.dev, listOf(LinkStore.Item.json(NotifyRules.notifJson(part, now, id, i == chunks.size - 1).toString())))
            LinkService.flushSoon(ctx)
        } }
    }

    // Codes seen in recent notifications. The newest 200 are kept, and those older
    // than half an hour are dropped when they are asked for.
    private val codesSeen = ConcurrentLinkedDeque<Pair<Long, String>>()
    /**
     * Each token is stored with the time it was seen, and the oldest are dropped past 200.
     */
    private fun noteCodes(words: String) {
        val now = System.currentTimeMillis()
        for (t in Codes.tokens(words)) codesSeen.addLast(now to t)
        while (codesSeen.size > 200) codesSeen.pollFirst()
    }
    /**
     * Entries are in time order, so pruning from the front removes all those older than 30
     * minutes. What remains is returned oldest first, without repeats.
     */
    fun recentCodes(): List<String> {
        val cutoff = System.currentTimeMillis() - 30 * 60_000L
        while (codesSeen.peekFirst()?.let { it.first < cutoff } == true) codesSeen.pollFirst()
        return codesSeen.map { it.second }.distinct()
    }

    /** Notifications held back as too soon, by key, until they are tried again. */
    private val late = HashMap<String, NotifyListener.Read>()

    /**
     * Time of each device's last accepted snapshot, for the once-a-minute rule.
     */
    private val lastSnapshot = ConcurrentHashMap<String, Long>()
    /**
     * Builds the single reply item for a request. Fields in extra are kept, and t, id and ok are
     * set over them. err is added only when a code is given, with msg defaulting to empty.
     */
    private fun answer(id: String, ok: Boolean, code: String? = null, msg: String? = null,
        extra: JSONObject? = null): List<LinkStore.Item> = listOf(LinkStore.Item.json(
        (extra ?: JSONObject()).put("t", "reply").put("id", id).put("ok", ok)
            .also { if (code != null) it.put("err", JSONObject().put("code", code).put("msg", msg ?: "")) }.toString()))

    /**
     * Checks run in this order: input, settings, listener access, the notification still present,
     * its app allowed, unchanged conversation, a reply action. Only then is the send lock taken.
     */
    fun reply(ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, p: JSONObject): List<LinkStore.Item> {
        val (r, bad) = NotifyRules.checkReply(p)
        if (r == null) return answer(id, false, "E_BAD_INPUT", bad)
        val set = settings(store, c)
        if (!enabled(ctx) || !set.own || !set.on)
            return answer(id, false, "E_NOTIFS_OFF", "notifications are not on for this computer")
        if (NotifyListener.live == null)
            return answer(id, false, "E_NOTIFS_OFF", "the phone's notification access is off")
        val sbn = NotifyListener.findByNid(r.nid)
            ?: return answer(id, false, "E_NOTIF_GONE", "that notification is gone from the phone")
        if (!set.appTicked(sbn.packageName))
            return answer(id, false, "E_NOTIFS_OFF", "that app is not shown on this computer")
        // The conversation that was read is the one that gets the reply.
        val read = NotifyListener.read(ctx, sbn, null)
        // The post time and conversation must still match what the computer saw. Otherwise the nid
        // is forgotten, so the repost below is not a duplicate, and the reply is refused.
        if (!NotifyRules.match(sbn.postTime, NotifyRules.conv(read.facts), r.post, r.conv)) {
            recent[c.dev]?.remove(r.nid)
            posted(ctx, read)   // and show it again, so the row fixes itself
            return answer(id, false, "E_NOTIF_CHANGED", "the notification changed on the phone; look at it again")
        }
        val action = NotifyListener.replyAction(sbn.notification)
            ?: return answer(id, false, "E_NO_REPLY", "that notification has no reply box")
        // Replies go one at a time, under the send lock.
        val target = "notif:${sbn.packageName}:${r.conv}"
        val lock = SendHandler.sendLock
        // Waits up to 30 seconds for the shared send lock before refusing as busy.
        if (!lock.tryLock(30, TimeUnit.SECONDS))
            return answer(id, false, "E_BUSY", "another send is under way; try again in a minute")
        try {
            // gates returns a code and message when the send must be refused.
            SendHandler.gates(ctx, store, c, target, r.text, r.repeat)?.let { return answer(id, false, it.first, it.second) }
            // The returned index is what setSendState marks as failed or sent.
            val idx = SendHandler.logReply(store, c, target, r.text, id)
            // The text is put under the result key of the first remote input that takes free-form
            // text.
            val input = action.remoteInputs.first { it.allowFreeFormInput }
            val intent = Intent()
            RemoteInput.addResultsToIntent(arrayOf(input), intent,
                Bundle().apply { putCharSequence(input.resultKey, r.text) })
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT)
            // If the app's pending intent was cancelled, the logged reply is marked failed.
            try { action.actionIntent.send(ctx, 0, intent) }
            catch (e: PendingIntent.CanceledException) {
                store.setSendState(idx, "failed")
                return answer(id, false, "E_SEND_FAILED", "the app did not take the reply")
            }
            // Watch for up to three seconds whether the notification is replaced or
            // cleared after the reply.
            var changed = false
            // Polls 15 times every 200 ms (three seconds). Any removal, or a new post time, counts
            // as changed.
            for (i in 0 until 15) {
                Thread.sleep(200)
                val current = NotifyListener.findByNid(r.nid)
                if (current == null || current.postTime != sbn.postTime) { changed = true; break }
            }
            // Marked sent whether or not a change was seen.
            store.setSendState(idx, "sent")
            replyNotice(ctx, c.name, read.app)
            // "handed": the app took the reply; nothing further is known.
            return answer(id, true, extra = JSONObject().put("state", "handed").put("changed", changed))
        } finally { lock.unlock() }
    }

    /** Tells the phone's user that a computer sent a reply through an app. */
    private fun replyNotice(ctx: Context, pcName: String, app: String) {
        runCatching {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            // The "actions" channel is created the first time it is needed.
            if (mgr.getNotificationChannel("actions") == null)
                mgr.createNotificationChannel(NotificationChannel("actions",
                    ctx.getString(R.string.channel_actions), NotificationManager.IMPORTANCE_DEFAULT))
            val b = Notification.Builder(ctx, "actions")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(R.string.notify_reply_notice, PairLogic.clean(pcName),
                    NotifyRules.clean(app, 60, false)))
                .setAutoCancel(true)
            // The id is 900 plus the time modulo 100000, giving 900 to 100899. For example, millis
            // ending in 12345 gives 13245, so notices are usually kept apart.
            mgr.notify(900 + ((System.currentTimeMillis() % 100000).toInt()), b.build())
        }
    }

    fun dismiss(ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, p: JSONObject): List<LinkStore.Item> {
        val rows = NotifyRules.checkDismiss(p)
            ?: return answer(id, false, "E_BAD_INPUT", "the list of notifications is not one the phone can use")
        val set = settings(store, c)
        if (!enabled(ctx) || !set.own || !set.on)
            return answer(id, false, "E_NOTIFS_OFF", "notifications are not on for this computer")
        val listener = NotifyListener.live ?: return answer(id, false, "E_NOTIFS_OFF", "the phone's notification access is off")
        var done = 0; var gone = 0; var changed = 0; var kept = 0
        // Each row is counted once: gone if not found, changed if its post time differs, kept if
        // not dismissable here, else done.
        for ((nid, post) in rows) {
            val sbn = NotifyListener.findByNid(nid) ?: run { gone++; continue }
            if (sbn.postTime != post) { changed++; continue }
            // Only clearable notifications from apps shown on this computer are dismissed.
            if (!sbn.isClearable || !set.appTicked(sbn.packageName)) { kept++; continue }
            // A failed cancel is ignored and still counted as done.
            runCatching { listener.cancelNotification(sbn.key) }
            done++
        }
        return answer(id, true, extra = JSONObject().put("done", done).put("gone", gone).put("changed", changed).put("kept", kept))
    }

    /**
     * Reports -1 apps when all apps are allowed; otherwise the size of the on list.
     */
    fun statusJson(ctx: Context, store: LinkStore, c: LinkStore.Computer): JSONObject {
        val set = settings(store, c)
        return JSONObject()
            .put("access", NotifyListener.accessOn(ctx))
            .put("on", set.on).put("all", set.allApps)
            .put("apps", if (set.allApps) -1 else set.appsOn.size).put("off", set.appsOff.size)
            .put("sent", sent[c.dev] ?: 0).put("capped", limits[c.dev]?.capped ?: false)
            .put("calls", set.callsOn)
            .put("blocked", FeatureGate.blocked(store, c.dev, "notifs"))
            .put("callsBlocked", FeatureGate.blocked(store, c.dev, "calls"))
            .also { if (set.own && set.on && set.callsOn) lastCall?.let { l -> it.put("lastCall", JSONObject(l.toString())) } }
    }

    /** Applies the notification settings sent by the computer. Returns a refusal, or
      *  null once they are stored. */
    fun setFromComputer(ctx: Context, store: LinkStore, c: LinkStore.Computer, p: JSONObject): FeatureGate.Refusal? {
        // The same refusal is used for a disabled feature and for computers that are not own or
        // are read-only.
        val refusal = FeatureGate.Refusal("E_NOTIFS_OFF",
            "notifications go only to your own computers, in the phone app that has them", "")
        // Only own, writable computers may change these settings.
        if (!enabled(ctx) || c.whose != "own" || c.readOnly) return refusal
        val show = FeatureNotice.noticesShow(ctx)
        // Planning and writing happen under the feature lock, so the plan sees the stored values
        // it changes.
        synchronized(FeatureGate.lock) {
            // A key absent from the request becomes null, which the plan reads as no change.
            val plan = FeatureGate.planNotifs(store, c.dev,
                if (p.has("on")) p.optBoolean("on") else null,
                if (p.has("calls")) p.optBoolean("calls") else null, show)
            plan.refusal?.let { return it }
            // The values before and after are compared, so a notice goes out only on a real
            // change.
            val wasOn = store.get("notifOn:${c.dev}") == "1"
            val wasCalls = store.get("callsOn:${c.dev}") == "1"
            plan.setOn?.let { on -> if (on) store.put("notifOn:${c.dev}", "1") else store.remove("notifOn:${c.dev}") }
            plan.setCalls?.let { on -> if (on) store.put("callsOn:${c.dev}", "1") else store.remove("callsOn:${c.dev}") }
            val newOn = store.get("notifOn:${c.dev}") == "1"
            val newCalls = store.get("callsOn:${c.dev}") == "1"
            if (newOn != wasOn) FeatureNotice.changed(ctx, c, "notifs", newOn)
            if (newCalls != wasCalls) FeatureNotice.changed(ctx, c, "calls", newCalls)
            // App lists are rewritten only when one of these keys is present. Then a missing list
            // becomes empty, and a missing "all" becomes true.
            if (p.has("all") || p.has("off") || p.has("on_apps")) {
                fun arr(k: String): JSONArray {
                    val a = p.optJSONArray(k) ?: JSONArray()
                    return JSONArray().also { out -> for (i in 0 until minOf(a.length(), MAX_APPS)) a.optString(i).takeIf(NotifyRules::pkgOk)?.let(out::put) }
                }
                store.put("notifApps:${c.dev}", JSONObject().put("all", p.optBoolean("all", true))
                    .put("off", arr("off")).put("on", arr("on_apps")).toString())
            }
        }
        // A settings change counts as hearing from the computer.
        heard(c.dev)
        return null
    }
}
