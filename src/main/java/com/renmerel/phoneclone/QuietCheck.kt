package com.renmerel.phoneclone

import android.content.Context
import org.json.JSONObject

/**
 * Quiet-phone alerts: each computer or helper that set hours (`quiet:<dev>`) gets one alert once
 * the phone has not been unlocked for that long.
 */
object QuietCheck {
    fun run(ctx: Context, store: LinkStore) {
        // Nothing to measure from until LinkService has seen an unlock.
        val last = store.get("lastUnlock")?.toLongOrNull() ?: return
        for (dev in store.computers().map { it.dev } + store.helpers().map { it.dev }) {
            val hours = store.get("quiet:$dev")?.toIntOrNull() ?: continue
            // One alert per quiet spell: the next unlock changes lastUnlock and so rearms it.
            if (hours <= 0 || System.currentTimeMillis() - last < hours * 3_600_000L ||
                store.get("quietSent:$dev") == last.toString()) continue
            store.enqueue(dev, listOf(LinkStore.Item.json(JSONObject().put("t", "alert").put("kind", "quiet")
                .put("hours", hours).put("since", last).toString())))
            store.put("quietSent:$dev", last.toString())
        }
    }
}
