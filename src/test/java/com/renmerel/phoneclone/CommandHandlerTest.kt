/*
 * Tests the command path from a computer's sealed mailbox messages through LinkService to its
 * replies. Desk sends commands over the stub relay, a service cycle handles them, and the desk
 * reads back the replies that carry an id. It checks paging of query rows, switch and limit
 * changes, an unknown command, a command that throws, and bye. It also checks that replayed and
 * unknown-sender frames get nothing, and how Codes finds and masks codes.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CommandHandlerTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    /**
     * After the first cycle the same service controller is reused, so state held in the service
     * lasts between asks.
     */
    private var svc: ServiceController<LinkService>? = null
    /** A LinkService cycle: a hello publishes the phone's prekey, each opens the mailbox. */
    private fun cycle(hello: Boolean = false) { svc = Host.cycle(hello, svc) }
    private fun ask(vararg c: JSONObject): List<JSONObject> {
        c.forEach { desk.send(it) }; cycle()
        // Only items carrying an id are kept as command replies.
        return desk.read().filter { it.has("id") }
    }
    private fun cmd(t: String, id: String) = JSONObject().put("t", t).put("id", id)
    private fun err(j: JSONObject) = j.optJSONObject("err")?.getString("code")

    @Test fun answersSealedCommandsFromTheMailbox() {
        val store = Host.link(relay, desk)
        // Thirty inbox messages, each its number followed by 2000 x's, go into the empty in-memory
        // SMS table.
        for (i in 1..30) Host.sms("+15550100", "$i " + "x".repeat(2000))
        // The hello cycle publishes the phone's prekey. Whatever that cycle sends the desk is read
        // and dropped before any commands go out.
        cycle(hello = true); desk.read()
        // after 2 skips the first two messages, leaving 28 under the limit of 500. rateDay 999
        // asks for more than the phone's ceiling.
        val got = ask(cmd("query", "q").put("table", "sms").put("after", 2).put("limit", 500),
            cmd("switches", "w").put("switches", JSONObject().put("sending", "on")),
            cmd("limits", "l").put("limits", JSONObject().put("rateHour", 5).put("rateDay", 999)),
            cmd("dance", "u"))
        // 28 rows of 2 KB go in two parts: the first to be continued, the last done.
        val rows = got.take(2)
        assertEquals(listOf(true to false, false to true), rows.map { it.getBoolean("cont") to it.getBoolean("done") })
        assertEquals(28, rows.sumOf { it.getJSONArray("rows").length() })
        // The first row returned starts with 3, the first message after 2.
        assertEquals("3", rows[0].getJSONArray("rows").getJSONArray(0).getString(0))
        val c = store.computer(desk.dev)!!
        assertTrue(c.sendingOn)
        assertTrue(shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE) == Host.app.getString(R.string.switches_changed_title) })
        // Limits only go lower than the phone's ceilings.
        assertEquals(JSONObject().put("rateHour", 5).put("rateDay", SendHandler.CEIL_DAY).toString(), c.limits.toString())
        // Replies keep the order of the commands, and both query parts carry id q.
        assertEquals(listOf("q", "q", "w", "l", "u"), got.map { it.getString("id") })
        // dance is not a command the handler knows, so its reply is E_BAD_INPUT.
        assertEquals("E_BAD_INPUT", err(got.last()))

        // A command that throws (here the picture provider fails) answers E_FAILED.
        assertTrue(ask(cmd("switches", "ph").put("switches", JSONObject().put("photos", "on"))).single().getBoolean("ok"))
        assertTrue(FeatureGate.isOn(store, desk.dev, "photos"))
        // TableProvider maps any authority other than sms or mms to its calls table, so the photos
        // command queries a table it was not built for.
        Robolectric.setupContentProvider(TableProvider::class.java, "media")
        assertEquals("E_FAILED", err(ask(cmd("photos", "p")).single()))

        // bye removes the computer; nothing goes back.
        assertTrue(ask(cmd("bye", "b")).isEmpty())
        assertNull(store.computer(desk.dev))
    }

    @Test fun replayedAndStrangersFramesGetNothing() {
        val store = Host.link(relay, desk)
        cycle(hello = true)
        assertEquals(1, ask(cmd("limits", "1")).size)
        // counterOverride = 1 resends with the counter of the frame already answered.
        desk.send(cmd("limits", "again"), counterOverride = 1)
        // Known to the relay, not to the phone.
        val stranger = Desk("Stranger").apply { relay = desk.relay; link = desk.link; phoneDev = desk.phoneDev; phoneIdPub = desk.phoneIdPub }
        // The stranger is registered at the relay with the link token but never added to the
        // phone's store, so its frame reaches the mailbox.
        RelayClient.addComputer(relay.url, desk.link, store.token!!, stranger.dev, stranger.tokHash, stranger.prekeyJson())
        stranger.send(cmd("limits", "stranger"))
        // ask with no commands still runs a cycle, which reads both the replayed frame and the
        // stranger's.
        assertTrue(ask().isEmpty())
    }

    @Test fun codesFoundAndCoveredInRealMessageShapes() {
        val google = "G-482913 is your Google verification code."
        // Only the six digits come back, not the letter prefix.
        assertEquals(listOf("482913"), Codes.tokens(google))
        // A short code's text is a code message, a contact's number's is not.
        assertTrue(Codes.isCodeMessage("22000", google, false))
        assertFalse(Codes.isCodeMessage("+15550100", google, false))
        assertEquals("G-•••••• is your Google verification code.", Codes.mask(google))
        assertEquals("•••-••• is your Instagram code.", Codes.mask("123-456 is your Instagram code."))
        // Letters in a mixed code are returned upper-cased.
        assertEquals(listOf("AB12CD"), Codes.tokens("Use ab12cd to sign in"))
        // A dashed phone number carries no code.
        assertFalse(Codes.isCodeMessage(null, "Call 1-800-555-1234 about your security deposit", true))
    }
}
