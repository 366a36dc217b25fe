/*
 * Drives call commands from a linked own computer through CommandHandler under Robolectric.
 * Placing a call is refused until notifications with calls are switched on and CALL_PHONE is
 * granted, and a second place right after is rate-limited. Call notifications posted through
 * NotifyListener give answer, decline and hang-up targets. Each command fires the matching
 * PendingIntent and posts a notice naming the computer. The test ends with the refusal codes for
 * bad, gone, wrong-state and other-app notification ids.
 */
package com.renmerel.phoneclone

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import com.renmerel.phoneclone.notify.NotifyListener
import com.renmerel.phoneclone.notify.NotifyRules
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallHandlerTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    private val app get() = Host.app
    @Before fun setUp() = Host.fresh(relay)
    /**
     * Clearing the static NotifyListener.live and stopping the relay keep this test's listener and
     * server out of the next test.
     */
    @After fun tearDown() { NotifyListener.live = null; relay.stop() }

    /**
     * Each action is a broadcast to this package with its own action string, so the last broadcast
     * intent tells which button the handler fired.
     */
    private fun pi(action: String) = PendingIntent.getBroadcast(app, 0, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_IMMUTABLE)
    /** A call notification: ringing with answer and decline, or under way with hang-up. */
    private fun callNotice(ringing: Boolean) = Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_notify)
        .setCategory(Notification.CATEGORY_CALL).setStyle(Person.Builder().setName("Ann").build().let {
            if (ringing) Notification.CallStyle.forIncomingCall(it, pi("decline"), pi("answer"))
            else Notification.CallStyle.forOngoingCall(it, pi("hangup")) }).build()

    @Test fun placesAnswersDeclinesAndHangsUpForAnOwnComputer() {
        val store = Host.link(relay, desk)
        // handle expects exactly one reply frame per command and parses its plaintext as JSON.
        fun handle(c: JSONObject) = JSONObject(String(CommandHandler.handle(app, store, store.computer(desk.dev)!!, c).single().plain))
        fun call(what: String, k: String, v: String) = handle(JSONObject().put("t", "call").put("do", what).put(k, v))
        fun err(what: String, k: String, v: String) = call(what, k, v).getJSONObject("err").getString("code")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The handler's notice for a computer is tagged call:<dev> with id 0. told compares its
        // text with the given string filled in with the computer's name.
        fun told(text: Int) = assertEquals(app.getString(text, desk.name),
            nm.getNotification("call:${desk.dev}", 0).extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        assertEquals("E_CALLS_OFF", err("place", "number", "+15550123"))
        assertEquals(true, handle(JSONObject().put("t", "notif-set").put("on", true).put("calls", true)).getBoolean("ok"))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        assertEquals("placing", call("place", "number", "+15550123").getString("state"))
        assertEquals("+15550123", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart)
        assertEquals("E_RATE_LIMIT", err("place", "number", "+15550124"))

        val listener = Robolectric.buildService(NotifyListener::class.java).create().get()
        listener.onListenerConnected()
        // Adding the notification through the shadow listener makes it active, and NotifyRules.nid
        // turns it into the id the commands name.
        fun post(pkg: String, id: Int, ringing: Boolean) = NotifyRules.nid(shadowOf(listener).addActiveNotification(
            StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, callNotice(ringing), Process.myUserHandle(), 0)))
        val dialer = "com.google.android.dialer"
        val ring = post(dialer, 7, true)
        val other = post("com.example.chat", 8, true)
        for ((what, word, text) in listOf(Triple("answer", "answered", R.string.call_answered_from),
                Triple("decline", "declined", R.string.call_declined_from), Triple("hangup", "ended", R.string.call_ended_from))) {
            // Hang-up needs an ongoing call, so it gets its own notification with id 9. Answer and
            // decline both use the ringing one.
            val nid = if (what == "hangup") post(dialer, 9, false) else ring
            assertEquals(word, call(what, "nid", nid).getString("state"))
            assertEquals(what, shadowOf(app).broadcastIntents.last().action)
            told(text)
        }
        // Refused: placing during a call, no such call, nothing under way, not the dialer's.
        assertEquals("E_PHONE_IN_CALL", err("place", "number", "+15550125"))
        // A malformed id is bad input. A well-formed id with no active notification behind it is
        // reported as gone.
        assertEquals("E_BAD_INPUT", err("answer", "nid", "ring"))
        assertEquals("E_NOTIF_GONE", err("answer", "nid", "0123456789abcdef"))
        // ring is a ringing notice, so it offers no hang-up action.
        assertEquals("E_NO_ACTION", err("hangup", "nid", ring))
        assertEquals("E_NO_ACTION", err("answer", "nid", other))
    }
}
