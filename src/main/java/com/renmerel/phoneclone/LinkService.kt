package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Base64
import android.util.Log

import com.renmerel.phoneclone.notify.NotifyHub
import com.renmerel.phoneclone.notify.NotifyListener
import com.renmerel.phoneclone.parcels.ParcelService

import okhttp3.WebSocket

import org.json.JSONObject

/**
 * Watches for change, keeps the single phone-key mailbox empty, and reports linked devices.
 * The foreground notice always shows the state, including linked devices.
 */
class LinkService : Service() {

    lateinit var work: Handler
    private val observers = ArrayList<ContentObserver>()
    private var unlockReceiver: BroadcastReceiver? = null
    private var presentReceiver: BroadcastReceiver? = null
    private var netCallback: android.net.ConnectivityManager.NetworkCallback? = null
    private var lastHousekeeping = 0L

    private var ws: WebSocket? = null
    @Volatile private var wsOpen = false
    private var wsRetryMs = 5_000L
    private var wsFailures = 0
    @Volatile private var lastPong = 0L

    private val pingRunnable = object : Runnable {
        override fun run() {
            val s = ws ?: return
            // Pings go out every PING_MS (four minutes), so 9/8 of that is 270,000 ms. One
            // unanswered ping therefore drops the socket at the next tick, with half a minute of
            // slack for a late pong.
            if (System.currentTimeMillis() - lastPong > PING_MS * 9 / 8) {
                runCatching { s.cancel() }
                socketGone("no answer")
                return
            }
            runCatching { s.send("ping") }
            work.postDelayed(this, PING_MS)
        }
    }

    override fun onCreate() {
        runCatching {
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // Stores the time the user last got past the keyguard, in milliseconds.
                    LinkStore.get(this@LinkService).put("lastUnlock", System.currentTimeMillis().toString())
                }
            }.also { presentReceiver = it }, IntentFilter(Intent.ACTION_USER_PRESENT))
        }
        super.onCreate()
        thread = HandlerThread("phone-clone-link").apply { start() }
        // All link state is changed on this thread, and other threads post to it.
        work = Handler(thread.looper)
        live = this
        // Bring up the foreground visibly.
        ensureChannel(this)
        // startForegroundService requires startForeground soon after, so it happens here, before
        // any network work.
        goForeground(getString(R.string.notice_starting))
        val receiver = PhoneState.receiver(this)
        // Not exported, so only the system and this app can reach it.
        runCatching { registerReceiver(receiver, PhoneState.filter(), Context.RECEIVER_NOT_EXPORTED) }
        stateReceiver = receiver
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When not linked, stop without asking the system to restart the service.
        if (!LinkStore.get(this).linked) { stopSelf(); return START_NOT_STICKY }
        if (ACTION_RENOTIFY == intent?.action) {
            // The user swiped the notice away. Put it back.
            work.post {
                // Cleared so the redraw happens even when the text is unchanged.
                lastStatus = ""
                goForeground(getString(R.string.notice_linked,
                    LinkStore.get(this).computers().joinToString(", ") { it.name }))
            }
            return START_STICKY
        }
        watch()
        val hello = intent?.getBooleanExtra(EXTRA_HELLO, false) == true
        work.post { cycle(hello) }
        // The socket drives live pushes, queries, and media. The cycle above is the safety net.
        work.post { ensureSocket() }
        return START_STICKY
    }

    override fun onDestroy() {
        // Clears live only when it still points at this instance.
        if (live === this) live = null
        observers.forEach { runCatching { contentResolver.unregisterContentObserver(it) } }
        unlockReceiver?.let { runCatching { unregisterReceiver(it) } }
        presentReceiver?.let { runCatching { unregisterReceiver(it) } }
        stateReceiver?.let { runCatching { unregisterReceiver(it) } }
        netCallback?.let { cb -> runCatching { getSystemService(android.net.ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
        runCatching { ws?.close(1000, "stopped") }
        // Delayed posts, including pings and retries, are dropped, while messages already due
        // still run.
        thread.quitSafely()
        super.onDestroy()
    }

    private lateinit var thread: HandlerThread

    /** Register change observers and the unlock-readiness watcher; idempotent. */
    private fun watch() {
        // Registered once. Only observers that registered are kept, and changes under descendant
        // URIs count too.
        if (observers.isEmpty()) for (u in listOf(
            "content://sms", "content://mms", "content://mms-sms", "content://call_log/calls"
        )) {
            val obs = object : ContentObserver(work) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    schedule(1_500L)
                }
            }
            val registered = runCatching {
                contentResolver.registerContentObserver(Uri.parse(u), true, obs)
            }.isSuccess
            if (registered) observers.add(obs)
        }
        // Credential-encrypted storage is unavailable until the user unlocks; run a cycle as soon
        // as the user does.
        if (unlockReceiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { schedule(0) }
            }
            unlockReceiver = r
            registerReceiver(r, IntentFilter(Intent.ACTION_USER_UNLOCKED))
        }
        // Reconnect the live link promptly when connectivity returns, rather than waiting
        // for the grown retry spacing.
        if (netCallback == null) {
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // Called on a connectivity thread. The retry base resets to 5 s on the work
                    // thread.
                    work.post { wsRetryMs = 5_000L; ensureSocket() }
                    schedule(2_000)
                }
            }
            netCallback = cb
            runCatching {
                getSystemService(android.net.ConnectivityManager::class.java)
                    .registerDefaultNetworkCallback(cb)
            }
        }
    }

    private val cycleRunnable = Runnable { cycle(false) }
    /**
     * Removing first makes bursts collapse: ten quick SMS changes give one cycle, 1.5 s after the
     * last change.
     */
    private fun schedule(delayMs: Long) { work.removeCallbacks(cycleRunnable); work.postDelayed(cycleRunnable, delayMs) }

    /** Keep the one relay connection open: inbound queries, media, and the live push stream. */
    private fun ensureSocket() {
        val store = LinkStore.get(this)
        // A socket still connecting counts as open, so no second connection is made.
        if (!store.linked || wsOpen || ws != null) return
        val relay = store.relay ?: return
        val linkId = store.linkIdHex ?: return
        val token = store.token ?: return
        ws = runCatching {
            RelayClient.socket(relay, linkId, token,
                onOpen = {
                    work.post {
                        // Socket callbacks arrive on other threads, so state changes are posted
                        // onto the work thread.
                        wsOpen = true
                        wsFailures = 0
                        wsRetryMs = 5_000L
                        lastPong = System.currentTimeMillis()
                        schedule(0)
                        work.postDelayed(pingRunnable, PING_MS)
                    }
                },
                onMail = { schedule(0) },
                onPong = { lastPong = System.currentTimeMillis() },
                onClosed = { why -> work.post { socketGone(why) } },
            )
        }.getOrNull()
        if (ws == null) socketGone("could not open")
    }

    private fun socketGone(why: String) {
        wsOpen = false; ws = null
        work.removeCallbacks(pingRunnable)
        // Retry spacing doubles, up to fifteen minutes.
        wsFailures++
        wsRetryMs = minOf(wsRetryMs * 2, 15 * 60_000L)
        LinkStore.get(this).put("socket", why)
        // Since the doubling comes first, the waits run 10 s, 20, 40 … up to 900 s. onOpen and a
        // returning network reset the base to 5 s.
        work.postDelayed({ ensureSocket() }, wsRetryMs)
        // wsFailures resets only on open. From the fifth failure on, each failure moves the sweep
        // to five minutes out.
        if (wsFailures >= 5) schedule(5 * 60_000L)      // and sweep for missed work while we wait
    }

    private var lastStatus = ""; private var lastHelloSent = 0L
    @Volatile private var backoffMs = 0L

    private var stateReceiver: BroadcastReceiver? = null

    private fun cycle(sendHello: Boolean) {
        val store = LinkStore.get(this)
        if (!store.linked) { stopSelf(); return }
        var pending = 0L
        var noticeNote = ""
        try {
            // Read up front so that a push failure can be reported as waiting for unlock.
            val unlocked = getSystemService(android.os.UserManager::class.java).isUserUnlocked
            housekeeping(store, sendHello)
            runCatching { ScamCheck.scan(this, store) }
            runCatching { QuietCheck.run(this, store) }
            runCatching { ParcelService.retryWaiting(this, store) }
            // A hello goes out when asked for, and at most every six hours otherwise.
            if (sendHello || System.currentTimeMillis() - lastHelloSent > 6 * 3_600_000L) {
                for (c in store.computers()) {
                    store.enqueue(c.dev, listOf(LinkStore.Item.json(
                        status(this, store, c, "hello").toString())))
                }
                // Kept in memory only and starting at 0, so the first cycle of each service
                // instance sends a hello.
                lastHelloSent = System.currentTimeMillis()
            }
            // Whether the notice can show is checked on every cycle; when it cannot, the
            // computers are told once, and nothing is pushed.
            val noticeOn = noticeCanShow(this)
            if (!noticeOn) {
                // The flag is stored, so a restart does not tell the computers again.
                if (store.get("noticeOffSent") == null) {
                    for (c in store.computers())
                        store.enqueue(c.dev, listOf(LinkStore.Item.json(
                            status(this, store, c, "status").toString())))
                    store.put("noticeOffSent", "1")
                }
            } else {
                // A SecurityException means a permission is missing. Other failures before unlock
                // mean storage is not readable yet. After unlock they go to the outer catch.
                try { push(store) } catch (e: SecurityException) { noticeNote = getString(R.string.notice_needs_permission) } catch (e: Exception) { if (!unlocked) noticeNote = getString(R.string.notice_waiting_unlock) else throw e }
            }
            // This runs after push, so the computers learn the notice is back in the same cycle.
            // Clearing lastStatus forces a redraw.
            if (noticeOn && store.get("noticeOffSent") != null) {
                store.remove("noticeOffSent")
                lastStatus = ""
                for (c in store.computers())
                    store.enqueue(c.dev, listOf(LinkStore.Item.json(
                        status(this, store, c, "status").toString())))
            }
            pending = flush(store)
            // mail enqueues replies, hence the second flush.
            if (mail(store) > 0) pending = flush(store)
            // Housekeeping or a handled command can unlink.
            if (!store.linked) { goForeground(getString(R.string.notice_unlinked)); stopSelf(); return }
            // Say plainly what is happening.
            val names = store.computers().filter { !it.paused }.joinToString(", ") { it.name }
            // The first match wins: a notice problem hides queued work, queued work hides paused,
            // and so on.
            val status = when {
                noticeNote.isNotEmpty() -> noticeNote
                pending > 0 -> getString(R.string.notice_waiting_net, pending)
                store.computers().none { !it.paused } -> getString(R.string.notice_paused)
                store.state == "readonly" -> getString(R.string.notice_keepsake, names)
                NotifyHub.enabled(this) && sharedWords(this).isNotEmpty() ->
                    getString(R.string.notice_linked_shared, names, sharedWords(this))
                else -> getString(R.string.notice_linked, names)
            }
            if (status != lastStatus) { goForeground(status); lastStatus = status }
            // Spacing grows only while work is queued and not moving.
            if (pending > 0) {
                // Spacing runs 5 s, 10, 20 … capped at 900,000 ms, and returns to zero once
                // nothing is pending.
                backoffMs = if (backoffMs == 0L) 5_000L else minOf(backoffMs * 2, 15 * 60_000L)
                schedule(backoffMs)                          // the relay is down, not gone
            } else {
                backoffMs = 0L
            }
        } catch (e: Exception) {
            Log.w("PhoneClone", "cycle failed: ${e.javaClass.simpleName}")
            goForeground(getString(R.string.notice_problem))
            // Cleared so the next good cycle redraws over the problem text.
            lastStatus = ""
            schedule(60_000L)
        }
    }

    private fun housekeeping(s: LinkStore, force: Boolean) {
        val now = System.currentTimeMillis()
        // At most hourly, unless a hello forces it.
        if (!force && now - lastHousekeeping < 3_600_000) return
        val relay = s.relay ?: return; val id = s.linkIdHex ?: return; val tok = s.token ?: return
        val me = LinkCrypto.hex(Keys.devId())

        val spk = s.currentPrekey()
        // Our prekey is replaced when there is none or it is older than seven days (604,800,000
        // ms).
        if (spk == null || now - spk.made > 7L * 24 * 3_600_000) {
            val k = s.newPrekey()
            RelayClient.putPrekey(relay, id, tok, me, s.prekeyPublic(k))
        }

        val listed = RelayClient.devices(relay, id, tok)
        // On 401 or 410 the link is treated as gone. forgetAll unlinks, and the cycle then shows
        // the unlinked notice and stops.
        if (listed.code == 410 || listed.code == 401) { s.forgetAll(); return }
        // alive stays null when the listing has no device array, and then no helper or computer is
        // removed.
        val alive = listed.json?.optJSONArray("devices")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).getString("dev") }.toSet()
        }
        // Fetch and verify helper prekeys too.
        for (hp in s.helpers()) {
            if (alive != null && hp.dev !in alive) { s.removeHelper(hp.dev); continue }
            val g = RelayClient.getPrekey(relay, id, tok, hp.dev)
            val gj = g.json
            if (!g.ok || gj == null) continue
            val pid = gj.optLong("id"); val pub = runCatching { LinkCrypto.unhex(gj.getString("pub")) }.getOrNull()
            val sig = runCatching { LinkCrypto.unhex(gj.getString("sig")) }.getOrNull()
            // Only a strictly newer id is taken, and only when it is signed by the stored identity
            // key over the device bytes, id and public key. An equal or older id is ignored.
            if (pub != null && sig != null && pid > hp.prekeyId &&
                LinkCrypto.verify(hp.idPub, LinkCrypto.prekeySigData(hp.devBytes, pid, pub), sig)) {
                s.setHelperPrekey(hp.dev, pid, pub)
            }
        }

        for (c in s.computers()) {
            if (alive != null && c.dev !in alive) { s.removeComputer(c.dev); continue }
            val g = RelayClient.getPrekey(relay, id, tok, c.dev)
            val gj = g.json
            if (!g.ok || gj == null) continue
            val pid = gj.optLong("id"); val pub = runCatching { LinkCrypto.unhex(gj.getString("pub")) }.getOrNull()
            val sig = runCatching { LinkCrypto.unhex(gj.getString("sig")) }.getOrNull()
            if (pub != null && sig != null && pid > c.prekeyId &&
                LinkCrypto.verify(c.idPub, LinkCrypto.prekeySigData(c.devBytes, pid, pub), sig)) {
                s.setComputerPrekey(c.dev, pid, pub)
            } else {
                // No new key: just note that the computer's prekey was seen.
                s.touchComputerPrekey(c.dev)
            }
        }
        // Set only after a full pass, so a throw or an early return leaves the next cycle to try
        // again.
        lastHousekeeping = now
    }

    /** Copy new rows out to every linked computer, by id cursor. */
    private fun push(s: LinkStore) {
        for (spec in Tables.PUSHED) for (c in s.computers()) {
            if (c.paused) continue
            var after = c.cursors[spec.name] ?: 0L
            while (true) {
                val rows = Tables.read(this,
                    Tables.Request(spec, spec.pageColumns, after, limitPage = PAGE))
                if (rows.isEmpty()) break
                // Filtered per computer, so each one gets its own view of the same rows.
                val shared = rows.map { CommandHandler.privacy(this, c, spec.name, spec.pageColumns, it) }
                val parts = CommandHandler.pack(shared) { a, cont, done ->
                    JSONObject().put("t", "rows").put("table", spec.name).put("rows", a)
                }
                // The last row's first column becomes the new cursor, so pages must come back in
                // ascending id with the id first.
                val last = rows.last()[0]!!.toLong()
                // The cursor target travels with the queued parts rather than being written here.
                s.enqueue(c.dev, parts, cursorTable = spec.name, cursorTo = last)
                Reminders.countCopied(s, c.dev, rows.size)
                // A short page ends the table: 450 new rows are read as 200, 200, 50, while 400
                // rows end on an empty read.
                if (rows.size < PAGE) break
                after = last
            }
        }
    }

    private fun flush(store: LinkStore): Long = Outbox.flush(store)

    /** Pull the mailbox; apply commands; ack by sequence. */
    private fun mail(s: LinkStore): Int {
        val relay = s.relay ?: return 0; val id = s.linkIdHex ?: return 0
        val tok = s.token ?: return 0
        var after = (s.get("mailAfter") ?: "0").toLong()
        var done = 0
        // At most ten pages per call, so a long backlog waits for the next cycle. The returns
        // inside return from mail itself.
        repeat(10) {
            val g = RelayClient.mail(relay, id, tok, after)
            val j = g.json
            if (!g.ok || j == null) return done
            val items = j.getJSONArray("items")
            if (items.length() == 0) return done
            val me = Keys.devId(); val idp = Keys.identityPub()
            val linkBytes = LinkCrypto.unhex(id)
            for (i in 0 until items.length()) {
                val m = items.getJSONObject(i)
                val buf = Base64.decode(m.getString("b64"), Base64.DEFAULT)
                // One mailbox, many senders: open against whichever linked device signed it.
                val byDev = s.computers().associateBy { it.dev }
                val helperByDev = s.helpers().associateBy { it.dev }
                val keys = (byDev.mapValues { it.value.idPub } + helperByDev.mapValues { it.value.idPub })
                val r = LinkCrypto.open(buf, 2.toByte(), linkBytes, me, idp, keys,
                    findPrekey = { pid -> runCatching { s.prekeyPrivate(pid) }.getOrNull() },
                    lastCounter = { dev -> byDev[dev]?.counterIn ?: helperByDev[dev]?.counterIn ?: 0L }).opened
                val h = r?.let { helperByDev[it.senderDevHex] }
                if (r != null && r.format == 0 && h != null) {
                    // As with computers, the counter is stored before the frame is handled, so
                    // lastCounter already reflects it if handling fails.
                    s.setHelperCounterIn(h.dev, r.counter)
                    runCatching { JSONObject(r.text) }.getOrNull()?.let { msg ->
                        HelperHandler.fromHelper(this, s, h, msg)
                        done++
                    }
                } else if (r != null && r.format == 0) {
                    // Frames open only against keys from byDev or helperByDev, and helpers were
                    // handled above, so the sender is always in byDev here.
                    val c = byDev[r.senderDevHex]!!
                    // Persist the counter as soon as the frame is accepted, before the ack.
                    s.setCounterIn(c.dev, r.counter)
                    runCatching { JSONObject(r.text) }.getOrNull()?.let { cmd ->
                        val replies = try {
                            CommandHandler.handle(this, s, c, cmd)
                        } catch (e: Throwable) {
                            // A failed command gets a failure reply rather than vanishing with the ack.
                            listOf(CommandHandler.reply(cmd.optString("id"), false,
                                "E_FAILED", e.javaClass.simpleName))
                        }
                        // A command can remove the computer it arrived from; send nothing to it then.
                        if (s.computer(c.dev) != null) s.enqueue(c.dev, replies)
                        done++
                    }
                }
                // The cursor moves past every item, including frames that failed to open or were
                // not format 0, so those are never fetched again. It is stored per item, before
                // the ack.
                after = m.getLong("seq"); s.put("mailAfter", after.toString())
            }
            RelayClient.ack(relay, id, tok, after)
            if (!j.optBoolean("more")) return done
        }
        return done
    }

    // --------------------------------------------------------- foreground note --

    private fun goForeground(text: String) {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Swiping the note away restarts the service with ACTION_RENOTIFY, which puts it back.
        val gone = PendingIntent.getForegroundService(this, 3,
            Intent(this, LinkService::class.java).setAction(ACTION_RENOTIFY),
            PendingIntent.FLAG_IMMUTABLE)
        // It says plainly what the phone is doing.
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.notice_title))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .setDeleteIntent(gone)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
        // FOREGROUND_SERVICE_IMMEDIATE skips the display delay the system may give foreground
        // notices.
        startForeground(NOTICE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
    }

    companion object {
        const val ACTION_RENOTIFY = "com.renmerel.phoneclone.RENOTIFY"
        const val NOTICE_ID = 1
        const val CHANNEL = "link"
        const val PING_MS = 4 * 60_000L
        const val PAGE = 200

        /**
         * Whether the notice may show, consulted on a timer rather than waited on.
         */
        fun noticeCanShow(ctx: Context): Boolean {
            val m = ctx.getSystemService(NotificationManager::class.java)
            if (!m.areNotificationsEnabled()) return false
            val c = m.getNotificationChannel(CHANNEL)
            // A missing channel counts as able to show, because ensureChannel creates it.
            return c == null || c.importance != NotificationManager.IMPORTANCE_NONE
        }

        /**
         * A result has just landed: flush the outbox shortly when the service is running,
         * otherwise start it.
         */
        fun flushSoon(ctx: Context) {
            live?.let { s ->
                s.work.postDelayed({ runCatching { Outbox.flush(LinkStore.get(s)) } }, 300L)
                return
            }
            start(ctx)
        }

        /** The running service, so that flushSoon can post to its thread instead of starting it. */
        @Volatile var live: LinkService? = null

        fun ensureChannel(ctx: Context) {
            val m = ctx.getSystemService(NotificationManager::class.java)
            // Low importance: the notice stays quiet.
            if (m.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(CHANNEL, ctx.getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW)
                ch.description = ctx.getString(R.string.channel_desc)
                m.createNotificationChannel(ch)
            }
        }

        const val EXTRA_HELLO = "hello"

        fun start(ctx: Context, hello: Boolean = false) {
            if (!LinkStore.get(ctx).linked) { Log.i("PhoneClone", "start: not linked"); return }
            ctx.startForegroundService(Intent(ctx, LinkService::class.java).putExtra(EXTRA_HELLO, hello))
        }

        /**
         * What this phone shares with its unpaused computers, as a list of words. Derived, never
         * stored.
         *
         * Order is fixed, so that the sentence does not reshuffle between refreshes.
         */
        fun sharedWords(s: LinkService): String {
            val store = LinkStore.get(s)
            val active = store.computers().filter { !it.paused }
            val out = ArrayList<String>()
            // Notifications are named only when notification access is actually on.
            if (NotifyListener.accessOn(s) && active.any { FeatureGate.isOn(store, it.dev, "notifs") })
                out += s.getString(R.string.feature_notifs)
            if (active.any { FeatureGate.isOn(store, it.dev, "calls") }) out += s.getString(R.string.feature_calls)
            if (active.any { FeatureGate.isOn(store, it.dev, "photos") }) out += s.getString(R.string.feature_photos)
            return out.joinToString(", ")
        }

        /** Everything needed for the other side to give truthful toggles and read the history. */
        fun status(ctx: Context, store: LinkStore, c: LinkStore.Computer, t: String): JSONObject {
            val granted = listOf(android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.POST_NOTIFICATIONS)
                .filter { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            val max = JSONObject()
            for (spec in Tables.PUSHED)
                // An empty string when the table cannot be read.
                max.put(spec.name, runCatching { Tables.maxId(ctx, spec).toString() }.getOrDefault(""))
            val j = JSONObject()
                .put("t", t).put("protocol", 2).put("app", "0.6.4")
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", Build.VERSION.SDK_INT.toString())
                .put("phoneDev", LinkCrypto.hex(Keys.devId()))
                .put("state", when {
                    c.paused -> "paused"
                    store.state == "readonly" -> "readonly"
                    else -> "ok" })
                .put("unlocked", ctx.getSystemService(android.os.UserManager::class.java).isUserUnlocked)
                .put("battery", ctx.getSystemService(android.os.PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(ctx.packageName))
                .put("notice", noticeCanShow(ctx))
                .put("perms", org.json.JSONArray(granted.map { it.substringAfterLast('.') }))
                .put("max", max).put("switches", c.switches).put("limits", c.limits)
            val ownerAllowsSending = c.ownerSending && !c.readOnly
            // Sending is reported as owner-allowed only for a computer that is not read-only.
            if (ownerAllowsSending) j.put("ownerAllowed", org.json.JSONArray().put("sending")).put("sendingInForce", "on")
            // Quiet-alert hours set for this computer, 0 when none.
            j.put("quietAlertHours", store.get("quiet:" + c.dev)?.toIntOrNull() ?: 0)
            // Helpers: name, when added, and alerts only.
            j.put("helpers", org.json.JSONArray(store.helpers().map {
                JSONObject().put("dev", it.dev).put("name", it.name).put("added", it.added)
                    .put("alerts", it.alerts)
            }))
            j.put("platform", "android")
            // Power state, only for the owner's or family computers that are active.
            if (!c.paused && !c.readOnly && (c.whose == "own" || c.whose == "family"))
                runCatching { PhoneState.snapshot(ctx) }.getOrNull()?.let { j.put("power", it) }
            // So the computers' window on this phone can show them too.
            j.put("computers", org.json.JSONArray(store.computers().map {
                JSONObject().put("dev", it.dev).put("name", it.name).put("added", it.added)
            }))
            // Notification, call and photo capabilities are advertised only while NotifyHub is
            // enabled.
            j.put("caps", org.json.JSONArray(listOf("query", "blob", "send", "parcels", "smsstatus") +
                if (NotifyHub.enabled(ctx)) listOf("notifs", "calls", "photos") else emptyList()))
            // The notifications section rides along only for the owner's own, active computer.
            if (NotifyHub.enabled(ctx) && c.whose == "own" && !c.readOnly && !c.paused) {
                j.put("notifs", NotifyHub.statusJson(ctx, store, c))
            }
            // Consent rides on the hello only; routine status frames do not carry it.
            if (t == "hello")
                store.get("consent:" + c.dev)?.let { j.put("consent", JSONObject(it)) }
            return j
        }
    }
}
