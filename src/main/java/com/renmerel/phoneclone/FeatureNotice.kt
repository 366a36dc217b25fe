/*
 * Posts notices on the user's phone when a computer changes a feature or acts on a call, and
 * carries out the features screen's turn-off and allow-again. Both screen actions run through
 * applyChange. It makes the store change under FeatureGate.lock, posts an "off" notice when the
 * change names a feature, then queues a fresh status for that computer and asks LinkService to
 * flush. Turning notifications off also keeps calls off, marked "notifs", so that allowing
 * notifications again frees calls with them.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Tells the user of every feature change and call action on the `computer-actions` channel. */
object FeatureNotice {
    const val CHANNEL = "computer-actions"

    fun noticesShow(ctx: Context): Boolean {
        val m = ctx.getSystemService(NotificationManager::class.java)
        // App notifications switched off for the whole app mean no notice can show.
        if (!m.areNotificationsEnabled()) return false
        val ch = m.getNotificationChannel(CHANNEL)
        // A channel not yet created counts as showing, because post creates it at default
        // importance.
        return ch == null || ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Any name other than notifs or calls is labelled as photos.
     */
    private fun label(ctx: Context, f: String) = ctx.getString(when (f) {
        "notifs" -> R.string.feature_notifs; "calls" -> R.string.feature_calls; else -> R.string.feature_photos })

    private fun post(ctx: Context, tag: String, text: String) {
        val m = ctx.getSystemService(NotificationManager::class.java)
        if (m.getNotificationChannel(CHANNEL) == null)
            m.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.channel_computer_actions), NotificationManager.IMPORTANCE_DEFAULT))
        // Tapping the notice opens FeaturesActivity.
        val open = PendingIntent.getActivity(ctx, 5, Intent(ctx, FeaturesActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Posted by tag with id 0, so a later notice with the same tag replaces the earlier one.
        runCatching { m.notify(tag, 0, Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(R.string.computer_action_title)).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text)).setContentIntent(open).setAutoCancel(true).build()) }
    }

    /**
     * Each computer and feature has its own tag, so only the latest change per feature stays
     * shown.
     */
    fun changed(ctx: Context, c: LinkStore.Computer, feature: String, on: Boolean) =
        post(ctx, "feature:${c.dev}:$feature", ctx.getString(if (on) R.string.feature_turned_on else R.string.feature_turned_off,
            c.name, label(ctx, feature)))

    /**
     * One tag per computer for every call action. Any value of what other than answer, decline and
     * hangup reads as a placed call.
     */
    fun call(ctx: Context, c: LinkStore.Computer, what: String) =
        post(ctx, "call:${c.dev}", ctx.getString(when (what) {
            "answer" -> R.string.call_answered_from; "decline" -> R.string.call_declined_from
            "hangup" -> R.string.call_ended_from; else -> R.string.call_placed_notice }, c.name))

    /** The screen's turn-off and keep-off: off now, and kept off; notifications take calls with them. */
    fun turnOff(ctx: Context, dev: String, f: String) = applyChange(ctx, dev) { store ->
        store.remove(FeatureGate.onKey(f, dev)); store.put(FeatureGate.keptKey(f, dev), "1")
        // Only when calls are not already kept off. A keep-off the user set on calls directly
        // (value "1") then keeps its value and is not freed by allowing notifications again.
        if (f == "notifs" && store.get(FeatureGate.keptKey("calls", dev)) == null) {
            store.remove(FeatureGate.onKey("calls", dev)); store.put(FeatureGate.keptKey("calls", dev), "notifs")
        }
        // Returning the feature makes applyChange post the "off" notice; allowAgain returns null
        // and posts none.
        f
    }

    /** The computer may ask for it again; calls kept off with notifications come back with them. */
    fun allowAgain(ctx: Context, dev: String, f: String) = applyChange(ctx, dev) { store ->
        store.remove(FeatureGate.keptKey(f, dev))
        // Frees calls only if they were kept off by way of notifications.
        if (f == "notifs" && FeatureGate.callsOffWithNotifs(store, dev)) store.remove(FeatureGate.keptKey("calls", dev))
        null
    }

    private fun applyChange(ctx: Context, dev: String, change: (LinkStore) -> String?) {
        val store = LinkStore.get(ctx)
        // An unknown computer is left untouched: no change, notice or status.
        val c = store.computer(dev) ?: return
        val off = synchronized(FeatureGate.lock) { change(store) }
        if (off != null) post(ctx, "feature:$dev:$off", ctx.getString(R.string.computer_action_off, c.name, label(ctx, off)))
        // Re-reads the computer after the change so the status reflects it, and falls back to the
        // earlier copy if the row has since gone.
        store.enqueue(dev, listOf(LinkStore.Item.json(LinkService.status(ctx, store, store.computer(dev) ?: c, "status").toString())))
        LinkService.flushSoon(ctx)
    }
}
