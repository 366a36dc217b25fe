/*
 * Tests the notification path. NotifyListener is bound, fake notifications are posted to it, and
 * what it queues in LinkStore is either sent to a Desk by a LinkService cycle or read straight
 * from the outbox. Every post or removal is followed by queued before anything reads the result,
 * because the gathering runs elsewhere. The second test drives CommandHandler directly to check
 * the snapshot, the reply gates and dismissal.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.renmerel.phoneclone.notify.NotifyListener
import com.renmerel.phoneclone.notify.NotifyRules
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class NotifyListenerTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    private fun cycle(s: ServiceController<LinkService>) = Host.cycle(svc = s)
    /** NotifyHub gathers on its own worker before it queues; wait for that. */
    private fun queued(store: LinkStore) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to ten seconds. It returns quietly on timeout and leaves the
        // next assertion to fail.
        while (store.outboxCount() == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
    }
    /** The listener as Android binds it once notification access is granted. */
    private fun bind(): NotifyListener {
        // Grants access first, then builds and binds the service and calls onListenerConnected
        // itself.
        shadowOf(Host.app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(NotifyListener.component(Host.app), true)
        return Robolectric.buildService(NotifyListener::class.java).create().bind().get().also { it.onListenerConnected() }
    }
    /**
     * Wraps the notification in a StatusBarNotification from a fixed package and uid. It adds the
     * record to the listener's active list, delivers it as posted and returns it, so tests can
     * later remove or dismiss it by key.
     */
    private fun post(l: NotifyListener, id: Int, b: Notification.Builder) = StatusBarNotification("com.example.bank", "com.example.bank",
        id, null, 10123, 0, b.setSmallIcon(R.drawable.ic_notify).build(), Process.myUserHandle(), null, System.currentTimeMillis())
        .also { shadowOf(l).addActiveNotification(it); l.onNotificationPosted(it, l.currentRanking) }

    @Test fun postedNotificationReachesTheComputerWithItsCodeCoveredAndItsRemovalFollows() {
        val store = Host.link(relay, desk)
        val s = cycle(Robolectric.buildService(LinkService::class.java).create())
        val listener = bind()
        // Copying is switched on by a notif-set command sent over the relay, and its reply must
        // report ok.
        desk.send(JSONObject().put("t", "notif-set").put("id", "n1").put("on", true))
        cycle(s)
        assertTrue(desk.read().single { it.optString("t") == "reply" }.getBoolean("ok"))

        val sbn = post(listener, 7, Notification.Builder(Host.app, "bank").setContentTitle("Bank").setContentText("Your sign-in code is 482913"))
        queued(store); cycle(s)
        val item = desk.read().single { it.optString("t") == "notif" }.getJSONArray("items").getJSONObject(0)
        // The six code digits become six bullets, and the item is flagged as carrying a code.
        assertEquals("Bank/Your sign-in code is ••••••/true", "${item["title"]}/${item["text"]}/${item["code"]}")

        listener.onNotificationRemoved(sbn, listener.currentRanking, NotificationListenerService.REASON_APP_CANCEL)
        queued(store); cycle(s)
        val gone = desk.read().single { it.optString("t") == "notif-gone" }.getJSONArray("items").getJSONObject(0)
        // Removal with REASON_APP_CANCEL reports the same nid with the reason app.
        assertEquals("${item["nid"]} app", "${gone["nid"]} ${gone["why"]}")
    }

    /** The reply passes SendHandler's gates first; dismiss spares what can't be cleared. */
    @Test fun snapshotReplyAndDismissFromTheComputer() {
        val store = Host.link(relay, desk)
        val l = bind()
        // Runs a command through CommandHandler without the relay and parses its single reply.
        fun cmd(t: String, j: JSONObject = JSONObject()) = JSONObject(String(CommandHandler.handle(Host.app, store,
            store.computer(desk.dev)!!, j.put("t", t).put("id", "x")).single().plain))
        cmd("notif-set", JSONObject().put("on", true))
        // A mutable broadcast PendingIntent lets the reply text be filled in and read back from
        // the sent broadcast.
        val pi = PendingIntent.getBroadcast(Host.app, 0, Intent("REPLY").setPackage(Host.app.packageName), PendingIntent.FLAG_MUTABLE)
        val chat = post(l, 1, Notification.Builder(Host.app, "c").setContentTitle("Ann").setContentText("lunch?")
            .addAction(Notification.Action.Builder(null, "Reply", pi).addRemoteInput(RemoteInput.Builder("txt").build()).build()))
        val code = post(l, 2, Notification.Builder(Host.app, "c").setContentText("Your code is 771204").setOngoing(true))
        cmd("notif-snapshot"); queued(store)
        val shown = store.queued().map { JSONObject(String(it.item.plain)) }.first { it.has("sync") }.getJSONArray("items")
        // Of the two posted notifications, the snapshot lists one: the chat, whose reply action is
        // fired below.
        assertEquals(1, shown.length())
        val r = shown.getJSONObject(0).let { JSONObject().put("nid", it.getString("nid")).put("post", it.getLong("post")).put("conv", it.getString("conv")) }
        fun reply(text: String) = cmd("notif-reply", JSONObject(r.toString()).put("text", text))
        // Replies are refused until the owner turns sending on. After that, text holding a code
        // seen on the phone is still blocked.
        assertEquals("E_READ_ONLY", reply("yes").getJSONObject("err").getString("code"))
        store.setOwnerSending(desk.dev, true)
        assertEquals("E_CODE_BLOCKED", reply("it is 771204").getJSONObject("err").getString("code"))
        assertEquals("handed", reply("yes at noon").getString("state"))
        assertEquals("yes at noon", RemoteInput.getResultsFromIntent(shadowOf(Host.app).broadcastIntents.single { it.action == "REPLY" }).getString("txt"))
        // Both notifications are dismissed by nid and post time. The ongoing code notification is
        // counted as kept and stays active.
        val gone = cmd("notif-dismiss", JSONObject().put("items", JSONArray(listOf(chat, code).map { JSONObject().put("nid", NotifyRules.nid(it.key)).put("post", it.postTime) })))
        assertEquals(1, gone.getInt("done")); assertEquals(1, gone.getInt("kept"))
        assertEquals(listOf(code.key), l.activeNotifications.map { it.key })
    }
}
