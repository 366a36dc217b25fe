package com.renmerel.phoneclone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import org.json.JSONObject

/**
 * Push the phone's current state (battery level, charging, ringer mode) to
 * the linked computers. Coarse: the battery level goes out in five percent steps.
 *
 * Sent only on change, driven by the receiver's broadcasts rather than a poller.
 */
object PhoneState {

    private const val KEY = "phoneState"
    /** Coalesce a plugging/ringer storm into one send. */
    private const val MIN_GAP_MS = 20_000L
    /**
     * Starts at 0, so the first send never waits.
     */
    @Volatile private var lastSent = 0L
    /**
     * Ensures at most one delayed retry is pending at a time.
     */
    @Volatile private var waiting = false

    /** Current battery level (5% steps, -1 if unknown), charging flag and ringer mode. */
    fun snapshot(ctx: Context): JSONObject {
        // With a null receiver this returns the sticky battery intent without registering
        // anything.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Level 37 on scale 50 gives 74 percent, sent as 70 below. 100 stays 100.
        val percent = if (level < 0 || scale <= 0) -1
            else (level * 100 / scale).coerceIn(0, 100)
        val status = bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // If the ringer mode cannot be read, it goes out as an empty name.
        val ringer = try {
            ctx.getSystemService(AudioManager::class.java).ringerMode
        } catch (_: Throwable) { -1 }
        val ringerName = when (ringer) {
            AudioManager.RINGER_MODE_SILENT -> "silent"
            AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
            AudioManager.RINGER_MODE_NORMAL -> "ring"
            else -> ""
        }
        return JSONObject().put("level", if (percent >= 0) (percent / 5) * 5 else -1)
            .put("charging", charging).put("ringer", ringerName)
    }

    /** Who hears the phone's status: any live, writable computer that is
     *  the owner's own or the family's. */
    private fun targets(store: LinkStore) = store.computers().filter { c ->
        !c.paused && !c.readOnly && (c.whose == "own" || c.whose == "family") }

    fun maybeSend(s: LinkService) {
        val store = LinkStore.get(s)
        if (!store.linked) return
        if (!LinkService.noticeCanShow(s)) return
        val snap = snapshot(s).toString()
        // The store holds the last snapshot actually sent, so an unchanged state sends nothing.
        if (snap == store.get(KEY)) return
        // Last sent 5 s ago gives a wait of 15_000 ms.
        val wait = MIN_GAP_MS - (System.currentTimeMillis() - lastSent)
        if (wait > 0) { if (!waiting) { waiting = true
            // The retry takes a fresh snapshot, so the state current at that moment is what goes
            // out.
            s.work.postDelayed({ waiting = false; maybeSend(s) }, wait) }; return }
        lastSent = System.currentTimeMillis()
        // Recorded before queueing, so a repeat broadcast in the meantime sees no change.
        store.put(KEY, snap)
        val frame = JSONObject(snap).put("t", "phone-state")
            .put("at", lastSent).toString()
        for (c in targets(store))
            store.enqueue(c.dev, listOf(LinkStore.Item.json(frame)))
        LinkService.flushSoon(s)
    }

    /** Re-checks the state on the service's work thread for each matching broadcast. */
    fun receiver(s: LinkService) = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Work runs off the receiver's thread, and a failing send is swallowed so it cannot
            // take the work thread down.
            s.work.post { runCatching { maybeSend(s) } }
        }
    }

    fun filter() = IntentFilter().apply {
        addAction(Intent.ACTION_BATTERY_CHANGED)
        addAction(Intent.ACTION_POWER_CONNECTED)
        addAction(Intent.ACTION_POWER_DISCONNECTED)
        addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
    }
}
