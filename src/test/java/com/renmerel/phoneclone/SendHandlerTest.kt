/*
 * Tests SendHandler through CommandHandler, with the linked desk's sending switched on in setUp. A
 * send that passes the gates blocks on the SMS network. sendThrough therefore runs it on another
 * thread, waits for the SmsManager shadow to record the message, fires the sent intents with a
 * chosen result and idles the main looper so the outcome reaches the waiting send. The tests cover
 * success, failure, every refusal code and the lock that checks two concurrent sends one after the
 * other.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Binder
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class SendHandlerTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    private lateinit var store: LinkStore
    /**
     * store is set before handle runs, because handle reads the desk's computer from it.
     */
    @Before fun setUp() { Host.fresh(relay); store = Host.link(relay, desk); handle(cmd("switches", "w").put("switches", JSONObject().put("sending", "on"))) }
    @After fun tearDown() = relay.stop()

    /**
     * Every command carries the attemptId a plus its id, which smsstatus looks up later.
     */
    private fun cmd(t: String, id: String) = JSONObject().put("t", t).put("id", id).put("attemptId", "a$id")
    /**
     * Expects exactly one reply and parses its plain bytes as JSON.
     */
    private fun handle(c: JSONObject) = JSONObject(String(CommandHandler.handle(Host.app, store, store.computer(desk.dev)!!, c).single().plain))
    private fun send(id: String, to: String, text: String) = cmd("send", id).put("to", to).put("text", text)
    private fun refusal(id: String, to: String, text: String) = handle(send(id, to, text)).getString("code")

    /** The host's SMS service, asked for the subscription, and the phone's SmsManager. */
    private fun network() = ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() { override fun asBinder() = Binder() })
        .let { shadowOf(Host.app.getSystemService(SmsManager::class.java)) }

    /** Sends off the main thread, as LinkService does; the test plays the network, firing the sent intents. */
    private fun sendThrough(id: String, to: String, text: String, result: Int): JSONObject {
        val sms = network()
        sms.clearLastSentMultipartTextMessageParams()
        var out = JSONObject()
        val t = thread { out = handle(send(id, to, text)) }
        // Stops waiting once the message is recorded or the thread has ended, since a refused send
        // never reaches the network.
        while (t.isAlive && sms.lastSentMultipartTextMessageParams == null) Thread.sleep(10)
        val p = sms.lastSentMultipartTextMessageParams
        assertEquals(to, p.destinationAddress)
        p.sentIntents.forEach { it.send(result) }
        // Idles the main looper so the sent result is delivered before the thread is joined.
        shadowOf(Looper.getMainLooper()).idle()
        t.join(10_000)
        return out
    }

    @Test fun sendsATextForAComputer() {
        val r = sendThrough("1", "+15550123", "See you at noon", Activity.RESULT_OK)
        assertEquals(listOf("send-result", "1", "sent", "a1"), listOf("t", "id", "state", "attemptId").map { r.getString(it) })
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() ==
            Host.app.getString(R.string.notice_sent_body, desk.name, "+15550123") })
        // The network refuses the next one.
        val f = sendThrough("2", "+15550999", "And lunch?", SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals("failed" to "E_SEND_FAILED", f.getString("state") to f.getString("code"))
        // smsstatus reports the final state of each earlier send by its attemptId.
        assertEquals(listOf("sent", "failed"), listOf("a1", "a2").map { handle(cmd("smsstatus", "s").put("attemptId", it)).getString("state") })
    }

    @Test fun refusesWhatMustNotBeSent() {
        assertEquals("E_BAD_INPUT", refusal("1", "call me", "hi"))
        assertEquals("E_BAD_INPUT", refusal("2", "+15550123", ""))
        // A code that just came in, whole or split over the texts sent before.
        Host.sms("22000", "G-482913 is your Google verification code.")
        // 482 913, even with the space, still matches the code 482913 that has just arrived.
        assertEquals("E_CODE_BLOCKED", refusal("3", "+15550123", "it is 482 913"))
        Host.sms("+15550123", "48", type = Telephony.Sms.MESSAGE_TYPE_SENT, at = System.currentTimeMillis() - 60_000)
        Host.sms("+15550123", "29", type = Telephony.Sms.MESSAGE_TYPE_SENT)
        // 48 and 29 were already sent to this number, so 13 would complete 482913 across three
        // texts.
        assertEquals("E_CODE_BLOCKED", refusal("4", "+15550123", "13"))
        // The same text again, then over the computer's own hourly limit.
        sendThrough("5", "+15550123", "ok", Activity.RESULT_OK)
        assertEquals("E_DUPLICATE_SEND", refusal("6", "+15550123", "ok"))
        // With one send already made this hour, a limit of 1 refuses the next one, even to a new
        // number.
        handle(cmd("limits", "l").put("limits", JSONObject().put("rateHour", 1)))
        assertEquals("E_RATE_LIMIT", refusal("7", "+15550777", "new"))
        // Sending turned off, and a read-only phone.
        handle(cmd("switches", "w").put("switches", JSONObject().put("sending", "off")))
        assertEquals("E_READ_ONLY", refusal("8", "+15550777", "new"))
        store.setOwnerSending(desk.dev, true); store.put("state", "readonly")
        // With owner sending back on, the readonly state alone still refuses the send.
        assertEquals("E_READ_ONLY", refusal("9", "+15550777", "new"))
    }

    @Test fun twoSendsEachCarryingHalfACodeAreCheckedOneAfterTheOther() {
        Host.sms("22000", "G-482913 is your Google verification code.")
        val sms = network()
        var second = JSONObject()
        val first = thread { handle(send("1", "+15550123", "4829")) }
        // The first send has reached the network and waits for its sent intents while it holds
        // sendLock.
        while (sms.lastSentMultipartTextMessageParams == null) Thread.sleep(10)
        val other = thread { second = handle(send("2", "+15550123", "13")) }
        // Waits until the second send is queued on the lock, so it is checked only after the first
        // one finishes.
        while (!SendHandler.sendLock.hasQueuedThreads()) Thread.sleep(10)
        // The first half goes out, and the system files it with the phone's sent texts.
        Host.sms("+15550123", "4829", type = Telephony.Sms.MESSAGE_TYPE_SENT)
        sms.lastSentMultipartTextMessageParams.sentIntents.forEach { it.send(Activity.RESULT_OK) }
        shadowOf(Looper.getMainLooper()).idle()
        first.join(10_000); other.join(10_000)
        assertEquals("E_CODE_BLOCKED", second.optString("code"))
    }
}
