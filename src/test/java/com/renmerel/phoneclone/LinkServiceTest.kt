/*
 * Drives LinkService under Robolectric against a RelayStub, with a Desk playing the linked
 * computer and reading what the phone sends. Each test links the phone through Host.link and seeds
 * texts or store keys. It then runs service cycles through Host.cycle, passing the same
 * ServiceController back in when a later cycle must reuse the running service. The assertions
 * cover copied rows and cursors, prekey and device housekeeping, the outbox, LinkCrypto.open
 * refusals and the weekly reminder.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own started relay, which
     * tearDown stops again.
     */
    private val relay = RelayStub().start()
    private val desk = Desk()
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    /**
     * Passing svc reuses a running service controller. With hello set, the desk reads a hello as
     * its first message.
     */
    private fun cycle(hello: Boolean = false, svc: ServiceController<LinkService>? = null) = Host.cycle(hello, svc)
    private fun notice(s: ServiceController<LinkService>) =
        shadowOf(s.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun copiesNewTextsInPagesWithCodesMaskedAndMovesCursors() {
        val store = Host.link(relay, desk)
        for (i in 1..249) Host.sms("+15550100", "hello $i")
        Host.sms("+15550199", "Your verification code is 482913")
        val s = cycle(hello = true)
        val got = desk.read()
        assertEquals("hello", got.first().getString("t"))
        // Rows can arrive over several rows messages, so the pages are flattened before counting.
        // The 249 plain texts plus the code text give 250 rows, with ids 1 to 250 in order.
        val rows = got.filter { it.optString("t") == "rows" && it.getString("table") == "sms" }.flatMap { r ->
            (0 until r.getJSONArray("rows").length()).map { r.getJSONArray("rows").getJSONArray(it) } }
        assertEquals(250, rows.size)
        assertEquals((1..250).map { it.toString() }, rows.map { it.getString(0) })
        // Column 6 is read as the message body. The code digits must be gone while the words
        // before them stay.
        val body = rows.last().getString(6)
        assertFalse(body.contains("482913")); assertTrue(body.startsWith("Your verification code is"))
        // The sms cursor ends at the last copied id, 250, so the next cycle finds nothing new.
        assertEquals(250L, store.computer(desk.dev)!!.cursors["sms"])
        assertTrue(notice(s).contains("Desk"))
        // Nothing new: the second cycle copies nothing.
        cycle(svc = s)
        assertTrue(desk.read().none { it.optString("t") == "rows" })
    }

    @Test fun housekeepingKeepsPrekeysAndDevicesSound() {
        val other = Desk("Old laptop")
        val store = Host.link(relay, desk, other)
        cycle(hello = true)
        // Our prekey is published and signed by our identity.
        val mine = RelayClient.getPrekey(relay.url, desk.link, desk.token, desk.phoneDev).json!!
        // The signed data is rebuilt from the phone's device id and the prekey id and public key
        // read back from the relay.
        assertTrue(LinkCrypto.verify(Keys.identityPub(), LinkCrypto.prekeySigData(Keys.devId(), mine.getLong("id"),
            LinkCrypto.unhex(mine.getString("pub"))), LinkCrypto.unhex(mine.getString("sig"))))
        // A newer, well-signed peer prekey is taken; one signed by another key is not.
        desk.rotate(); desk.publish()
        // The other computer is gone from the relay's list.
        relay.links[desk.link]!!.devices.remove(other.dev)
        cycle(hello = true)
        assertEquals(2L, store.computer(desk.dev)!!.prekeyId)
        assertNull(store.computer(other.dev))
        // This rotation is signed with a fresh, unrelated pair, so it is not taken and the stored
        // id stays at 2.
        desk.rotate(); RelayClient.putPrekey(relay.url, desk.link, desk.token, desk.dev, desk.prekeyJson(sign = Keys.newPair()))
        cycle(hello = true)
        assertEquals(2L, store.computer(desk.dev)!!.prekeyId)
        // A link the relay calls gone unlinks the phone and stops the service.
        relay.links[desk.link]!!.deleted = true
        val s = cycle(hello = true)
        assertFalse(store.linked)
        assertTrue(shadowOf(s.get()).isStoppedBySelf)
    }

    @Test fun outboxKeepsOrderWhileTheRelayIsDown() {
        val store = Host.link(relay, desk)
        cycle(hello = true)
        desk.read()
        relay.down = true
        Host.sms("+15550100", "first"); Host.sms("+15550100", "second")
        val s = cycle(hello = true)
        // With the relay down, the cycle leaves items in the outbox, and the notice shows the
        // waiting text with that count.
        assertTrue(store.outboxCount() > 0)
        assertEquals(Host.app.getString(R.string.notice_waiting_net, store.outboxCount()), notice(s))
        relay.down = false
        cycle(svc = s)
        assertEquals(0L, store.outboxCount())
        val got = desk.read()
        // The hello from the cycle made while the relay was down comes out first, then one rows
        // message whose first row is the earlier text, so queued items keep their order.
        assertEquals(listOf("hello", "rows"), got.map { it.getString("t") })
        assertEquals("first", got[1].getJSONArray("rows").getJSONArray(0).getString(6))
    }

    @Test fun sealedMailIsRefusedWhenTamperedMisdirectedReplayedOrUnknown() {
        val store = Host.link(relay, desk)
        val pk = store.newPrekey()
        val link = LinkCrypto.unhex(desk.link)
        // Wraps LinkCrypto.open with defaults that accept the envelope: kind 2, the desk as the
        // only known sender and a last seen counter of 0. Each case changes one of these.
        fun open(b: ByteArray, kind: Byte = 2, keys: Map<String, ByteArray> = mapOf(desk.dev to desk.idPub), last: Long = 0) =
            LinkCrypto.open(b, kind, link, Keys.devId(), Keys.identityPub(), keys, { store.prekeyPrivate(it) }, { last })
        val env = desk.seal(JSONObject().put("t", "query"), pk.id, pk.pub, 5)
        assertEquals("query", JSONObject(open(env).opened!!.text).getString("t"))
        // Changes the byte 80 from the end, after which the envelope no longer opens.
        val bad = env.copyOf().also { it[it.size - 80] = (it[it.size - 80] + 1).toByte() }
        assertNull(open(bad).opened)
        assertEquals("wrong kind", open(env, kind = 1).reason)
        // A last seen counter of 5 equals the envelope's own counter, and an equal counter is
        // refused as a replay.
        assertEquals("replayed counter", open(env, last = 5).reason)
        assertEquals("unknown sender", open(env, keys = emptyMap()).reason)
    }

    @Test fun weeklyReminderOnceAComputerHasBeenCopiedToForAWeek() {
        val store = Host.link(relay, desk)
        Host.sms("+15550100", "one")
        cycle(hello = true)
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).activeNotifications.none { it.notification.channelId == Reminders.CHANNEL })
        // Backdates this desk's copiedSince by eight days (8 × 86,400,000 ms). A new text gives
        // the next cycle something to copy, and exactly one reminder then appears.
        store.put("copiedSince:${desk.dev}", (System.currentTimeMillis() - 8 * 86_400_000L).toString())
        Host.sms("+15550100", "two")
        cycle()
        val n = shadowOf(nm).activeNotifications.single { it.notification.channelId == Reminders.CHANNEL }
        assertEquals(Host.app.getString(R.string.reminder_week_title), n.notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
