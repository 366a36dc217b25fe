package com.renmerel.phoneclone.parcels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.renmerel.phoneclone.LinkService
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.MainActivity
import com.renmerel.phoneclone.PairLogic
import com.renmerel.phoneclone.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

// How long a waiting offer and a pull request stay valid
private const val WAIT_TTL = 2 * 24 * 3600 * 1000L
private const val REQUEST_TTL = 2 * 3600 * 1000L

// Foreground service that sends shared files to own computers, serves pull requests and
//  receives offered files, all on one sequential worker. The notification carries a stop action.
class ParcelService : Service() {

    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var stopAsked = false
    @Volatile private var stops = 0    // stops so far (asked, timed out, destroyed), so a start can tell one that came after it
    /**
     * Nonzero while a batch is queued or running. Stop requests and failed foreground starts check
     * it before stopping the service.
     */
    private var jobs = 0           // jobs queued on the worker, counted on the main thread
    private var lastStartId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        running = true
        ensureChannel(this)
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before anything else, even for a stop request.
        try { goForeground(getString(R.string.parcel_working), 0, 0) } catch (_: Throwable) {
            // could not go foreground: stop unless a job is still running
            if (jobs <= 0) stopSelf(startId)
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_STOP) {
            stopAsked = true; stops++
            // a running batch winds down on its own; an idle service stops now
            if (jobs <= 0) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            return START_NOT_STICKY
        }
        // A stop asked during a running batch stays in force for that batch; this start's job clears
        // it when its turn comes, unless a stop came after this start.
        val stopsBefore = stops
        val uris = ArrayList<Uri>()
        intent?.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) cd.getItemAt(i).uri?.let {
                // Only content URIs are taken from the clip; other schemes are ignored.
                if (it.scheme == ContentResolver.SCHEME_CONTENT) uris.add(it)
            }
        }
        jobs++
        exec.execute {
            if (stops == stopsBefore) stopAsked = false
            try {
                val store = LinkStore.get(this)
                if (uris.isNotEmpty()) sendAll(store, uris)
                sendRequested(store)
                receiveWaiting(store)
            } catch (e: Throwable) {
                Log.w("PhoneClone", "parcel job: ${e.javaClass.simpleName}")
            } finally {
                // The jobs counter is only changed on the main thread, so the decrement is posted
                // there instead of running on the worker.
                Handler(mainLooper).post {
                    if (--jobs <= 0) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        // This stops only if no later start command has arrived; otherwise the
                        // service and the running flag stay up for that start.
                        if (stopSelfResult(lastStartId)) running = false
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the time allowed for this foreground service type runs out, and
     * the service must stop at once.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopAsked = true; stops++
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() { running = false; stopAsked = true; stops++; exec.shutdown(); super.onDestroy() }

    // Fetches offered files that are still waiting. A transient failure keeps the entry and
    //  ends the pass; success or a permanent failure drops it and posts a notification.
    private fun receiveWaiting(store: LinkStore) {
        for (key in store.keysWithPrefix("parcel-in:")) {
            if (stopAsked) break
            // A missing or unparsable entry gives null and is removed below.
            val v = try { JSONObject(store.get(key) ?: "") } catch (_: Throwable) { null }
            val c = if (v != null) store.computer(v.optString("dev")) else null
            val p = if (v != null) v.optJSONObject("offer")?.let { Parcels.checkOffer(it) } else null
            // The offer is kept only for an own, writable computer, and for at most WAIT_TTL
            // (172,800,000 ms) after it was recorded.
            if (c == null || p == null || c.whose != "own" || c.readOnly ||
                v == null || System.currentTimeMillis() - v.optLong("at") > WAIT_TTL) {
                // unreadable, unknown computer, not allowed or expired
                store.remove(key); continue
            }
            val r = Parcels.receive(this, store, c, p, stopped = { stopAsked }, progress = { d, t ->
                try { goForeground(getString(R.string.parcel_getting, PairLogic.clean(c.name)), d, t) }
                catch (_: Throwable) {}
            })
            // A transient failure keeps this entry and leaves the later ones for the next pass.
            if (!r.ok && !r.permanent) return
            store.remove(key)
            notify(if (r.ok) getString(R.string.parcel_saved, p.name, PairLogic.clean(c.name))
                   else getString(R.string.parcel_not_saved, PairLogic.clean(c.name), r.why), r.uri)
        }
    }

    private fun sendAll(store: LinkStore, uris: List<Uri>) {
        val targets = store.computers().filter { it.whose == "own" && !it.paused && !it.readOnly }
        if (targets.isEmpty()) { notify(getString(R.string.parcel_no_computer), null); return }
        var lastErr = ""
        // Every file goes to every target. Only the last error is reported, and failed pairs are
        // not retried.
        for ((i, uri) in uris.withIndex()) for (c in targets) {
            if (stopAsked) return
            val r = Parcels.send(this, store, c, uri, stopped = { stopAsked }, progress = { d, t ->
                try { goForeground(getString(R.string.parcel_sending, i + 1, uris.size, PairLogic.clean(c.name)), d, t) }
                catch (_: Throwable) {}
            })
            if (!r.ok) lastErr = r.why
        }
        LinkService.start(this)
        notify(if (lastErr.isEmpty()) getString(R.string.parcel_sent, uris.size)
               else getString(R.string.parcel_send_failed, lastErr), null)
    }

    // Serves files a computer asked for. Each request is used once; a failure is reported
    //  back to the computer and in a notification.
    private fun sendRequested(store: LinkStore) {
        for (key in store.keysWithPrefix("parcel-out:")) {
            // after a stop the remaining requests are dropped
            if (stopAsked) { store.remove(key); continue }
            val req = try { JSONObject(store.get(key) ?: "") } catch (_: Throwable) { null }
            // The request is removed before sending, so a crash or a failure never serves the same
            // request twice.
            store.remove(key)
            val c = req?.let { store.computer(it.optString("dev")) } ?: continue
            // Requests older than REQUEST_TTL (7,200,000 ms) are dropped without a reply.
            if (c.whose != "own" || c.readOnly || System.currentTimeMillis() - req.optLong("at") > REQUEST_TTL) continue
            val uri = try { Uri.parse(req.optString("uri")) } catch (_: Throwable) { null }
            if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) continue
            val r = Parcels.send(this, store, c, uri, tag = key.removePrefix("parcel-out:"),
                                 stopped = { stopAsked },
                                 progress = { d, t ->
                try { goForeground(getString(R.string.parcel_sending_one, PairLogic.clean(c.name)), d, t) }
                catch (_: Throwable) {}
            })
            if (!r.ok) {
                store.enqueue(c.dev, listOf(LinkStore.Item.json(JSONObject()
                    .put("t", "parcel-failed").put("for", key.removePrefix("parcel-out:"))
                    .put("why", r.why.take(120)).toString())))
                notify(getString(R.string.parcel_send_failed, r.why), null)
            }
            LinkService.start(this)
        }
    }

    private fun goForeground(text: String, done: Int, total: Int) {
        // Request code 7 keeps this stop intent apart from the tap intents, which use code 8.
        val stopI = PendingIntent.getService(this, 7,
            Intent(this, ParcelService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.parcel_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.parcel_stop), stopI).build())
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        // With a total of 0 the notification shows no progress bar.
        if (total > 0) b.setProgress(total, done, false)
        startForeground(NOTICE_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    // Posts a result notification; tapping it opens the received file if there is one,
    //  otherwise the app.
    private fun notify(text: String, uri: Uri?) {
        val nm = getSystemService(NotificationManager::class.java)
        val tap = if (uri != null) Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, contentResolver.getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            else Intent(this, MainActivity::class.java)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.parcel_title))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 8, tap,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // The id is 700 to 100699, never the foreground NOTICE_ID 6. For example, a time ending in
        // 123456 gives 23456 + 700 = 24156. Ids repeat every 100 seconds, and two posts in the
        // same millisecond replace each other.
        try { nm.notify((System.currentTimeMillis() % 100000).toInt() + 700, n) } catch (_: Throwable) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "parcels"
        const val NOTICE_ID = 6
        const val ACTION_STOP = "com.renmerel.phoneclone.PARCEL_STOP"
        // minimum time between two retry starts
        private const val RETRY_EVERY = 10 * 60 * 1000L

        /**
         * Set on every start and cleared only by a successful stop or by onDestroy. retryWaiting
         * does nothing while it is set.
         */
        @Volatile var running = false

        // Starts the service for waiting offers or requests, at most once per RETRY_EVERY.
        fun retryWaiting(ctx: Context, store: LinkStore) {
            if (running) return
            if (store.keysWithPrefix("parcel-in:").isEmpty() &&
                store.keysWithPrefix("parcel-out:").isEmpty()) return
            if (store.get("parcelRetryAt")?.toLongOrNull()?.let {
                    System.currentTimeMillis() - it < RETRY_EVERY } == true) return
            // The time is stored before the start, so a failed start still waits RETRY_EVERY
            // (600,000 ms) before the next try.
            store.put("parcelRetryAt", System.currentTimeMillis().toString())
            try { ctx.startForegroundService(Intent(ctx, ParcelService::class.java)) } catch (_: Throwable) {}
        }

        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(NotificationChannel(CHANNEL,
                    ctx.getString(R.string.channel_parcels), NotificationManager.IMPORTANCE_LOW))
        }

        // Records a pull request from an own computer and starts the service; the record is
        //  removed again if the service cannot start.
        fun request(ctx: Context, store: LinkStore, c: LinkStore.Computer, uri: Uri, tag: String): Boolean {
            if (c.whose != "own" || c.readOnly) return false
            // The tag must be exactly 16 lowercase hex characters. It becomes the store key suffix
            // and the request id sent back to the computer.
            if (!Regex("[0-9a-f]{16}").matches(tag)) return false
            store.put("parcel-out:$tag", JSONObject()
                .put("dev", c.dev).put("uri", uri.toString())
                .put("at", System.currentTimeMillis()).toString())
            val ok = try { ctx.startForegroundService(Intent(ctx, ParcelService::class.java)); true }
                     catch (_: Throwable) { false }
            if (!ok) store.remove("parcel-out:$tag")
            return ok
        }

        // Records a valid offer from an own, writable computer and starts the service.
        fun offer(ctx: Context, store: LinkStore, c: LinkStore.Computer, p: JSONObject): Boolean {
            val parsed = Parcels.checkOffer(p) ?: return false
            if (c.whose != "own" || c.readOnly) return false
            store.put("parcel-in:${parsed.pid}",
                JSONObject().put("dev", c.dev).put("offer", p).put("at", System.currentTimeMillis()).toString())
            try { ctx.startForegroundService(Intent(ctx, ParcelService::class.java)) } catch (_: Throwable) {
                // the entry stays for a later retryWaiting
            }
            return true
        }

        fun send(ctx: Context, uris: ArrayList<Uri>) {
            if (uris.isEmpty()) return
            // The read grant on the intent also covers every URI in the clip data, so each item
            // must be in the clip.
            val cd = ClipData.newRawUri("photos", uris[0])
            for (u in uris.drop(1)) cd.addItem(ClipData.Item(u))
            val i = Intent(ctx, ParcelService::class.java)
            i.clipData = cd
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startForegroundService(i)
        }
    }
}
