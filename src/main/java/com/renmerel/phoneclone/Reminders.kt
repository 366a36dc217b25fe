package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

/**
 * Reminds the user that the phone is being copied: weekly for the first month of copying to a
 * computer, monthly after that.
 */
object Reminders {
    const val CHANNEL = "reminders"
    private const val WEEK = 7 * 86_400_000L
    private const val MONTH = 30 * 86_400_000L

    fun countCopied(store: LinkStore, dev: String, n: Int) {
        val c = store.computer(dev) ?: return
        val now = System.currentTimeMillis()
        store.put("copied:$dev", ((store.get("copied:$dev")?.toLongOrNull() ?: 0L) + n).toString())
        val since = store.get("copiedSince:$dev")?.toLongOrNull() ?: now.also { store.put("copiedSince:$dev", it.toString()) }
        val last = store.get("reminded:$dev")?.toLongOrNull() ?: since
        val monthly = now - since >= 4 * WEEK
        if (now - last < (if (monthly) MONTH else WEEK)) return
        val ctx = store.context
        val m = ctx.getSystemService(NotificationManager::class.java)
        if (m.getNotificationChannel(CHANNEL) == null)
            m.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_DEFAULT))
        val count = store.get("copied:$dev") ?: "0"
        val body = ctx.getString(if (monthly) R.string.reminder_month_body else R.string.reminder_week_body, c.name, count)
        runCatching { m.notify("reminder:$dev", 0, Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(if (monthly) R.string.reminder_month_title else R.string.reminder_week_title))
            .setContentText(body).setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(PendingIntent.getActivity(ctx, 6, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).build()) }
        store.put("reminded:$dev", now.toString())
        store.put("copied:$dev", "0")
    }
}
