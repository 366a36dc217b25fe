package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.renmerel.phoneclone.screen.HelpViewerActivity
import org.json.JSONObject

/** What a helper and the phone it helps send each other through the link. */
object HelperHandler {
    const val CHANNEL = "helper-alerts"

    /** Phone side: a helper that stops helping leaves the link. */
    fun fromHelper(ctx: Context, store: LinkStore, helper: LinkStore.Helper, json: JSONObject) {
        if (json.optString("t") == "leave") store.removeHelper(helper.dev)
    }

    /** Helper side: alerts are shown, a help offer is kept for the viewer, a removal is honoured. */
    fun fromOwner(ctx: Context, store: LinkStore, link: LinkStore.Helping, json: JSONObject) {
        when (json.optString("t")) {
            "alert" -> notice(ctx, "alert:${link.linkId}", ctx.getString(R.string.helper_alert_title),
                link.owner + ": " + ctx.getString(if (json.optString("kind") == "quiet") R.string.helper_alert_quiet else R.string.helper_alert_scam), null)
            "help-offer" -> {
                store.put("helpOffer", json.toString())
                notice(ctx, "offer:${link.linkId}", ctx.getString(R.string.help_offer_title), ctx.getString(R.string.help_offer_body),
                    Intent(ctx, HelpViewerActivity::class.java))
            }
            // Said by HelperSync: the relay answers 401/410 once the owner has removed this device.
            "removed" -> {
                store.removeHelping(link.linkId)
                notice(ctx, "removed:${link.linkId}", ctx.getString(R.string.helper_removed_title), ctx.getString(R.string.helper_removed_body), null)
            }
        }
    }

    private fun notice(ctx: Context, tag: String, title: String, text: String, open: Intent?) {
        val m = ctx.getSystemService(NotificationManager::class.java)
        if (m.getNotificationChannel(CHANNEL) == null)
            m.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.channel_helper_alerts), NotificationManager.IMPORTANCE_HIGH))
        runCatching { m.notify(tag, 0, Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title).setContentText(text).setStyle(Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 7, open ?: Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()) }
    }
}
