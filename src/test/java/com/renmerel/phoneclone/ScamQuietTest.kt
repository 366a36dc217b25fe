/*
 * Tests ScamCheck's warnings and the quiet-phone alert. ContactsTable answers contact lookups, so
 * one number counts as a known contact. Helpers are extra Desks registered on the phone's link, so
 * they can read what the phone sends them. After texts and calls are seeded, ScamCheck.scan or a
 * LinkService cycle runs, and the tests read the warnings on the ScamCheck channel and the alerts
 * each desk receives. A scan before any new texts sets the baseline, so texts already present when
 * that scan runs raise no warning.
 */
package com.renmerel.phoneclone

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** The host's contacts as PhoneLookup sees them: one number is known. */
class ContactsTable : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf("_id")).apply { if (uri.lastPathSegment == KNOWN) addRow(arrayOf<Any>(1)) }
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?) = 0
    companion object { const val KNOWN = "+15550123" }
}

@RunWith(RobolectricTestRunner::class)
class ScamQuietTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    private val app = Host.app
    private val giftCards = "Hi it's Tom from church. Please buy 4 google play cards and send me the numbers on the back."
    private val hour = 3_600_000L
    @Before fun setUp() { Host.fresh(relay); Robolectric.setupContentProvider(ContactsTable::class.java, ContactsContract.AUTHORITY) }
    @After fun tearDown() = relay.stop()

    private fun cycle(svc: ServiceController<LinkService>? = null) = Host.cycle(svc = svc)
    private fun warnings() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        .filter { it.notification.channelId == ScamCheck.CHANNEL }.map { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    /**
     * read() drains the desk, so each call sees only the alerts that arrived since the previous
     * call.
     */
    private fun alerts(d: Desk) = d.read().filter { it.optString("t") == "alert" }
    /** A helper's device on the link, as pairing leaves it. */
    private fun helper(store: LinkStore, name: String, alerts: Boolean, quiet: Boolean = false) = Desk(name).also { h ->
        check(RelayClient.addComputer(relay.url, desk.link, store.token!!, h.dev, h.tokHash, h.prekeyJson()).ok)
        store.addHelper(h.dev, name, alerts, h.idPub, h.prekeyId, h.prekeyPub())
        // Setting this key is what makes Ann get the quiet alert in the second test, while Bob,
        // who lacks it, gets none.
        if (quiet) store.put("quiet:${h.dev}", "0")
        // Points the helper at the phone's link and identity so that its read() sees messages
        // addressed to it.
        h.relay = relay.url; h.link = desk.link; h.phoneDev = desk.phoneDev; h.phoneIdPub = desk.phoneIdPub
    }

    @Test fun aScamTextWarnsTheUserAndAlertsHelpersWhoTakeAlerts() {
        val store = Host.link(relay, desk)
        val ann = helper(store, "Ann", true); val bob = helper(store, "Bob", false)
        // Already on the phone at the first scan: not flagged.
        Host.sms("+15550188", giftCards)
        val s = cycle()
        assertEquals(emptyList<String>(), warnings())
        // One warning is expected from these three texts. The known contact sends the same
        // gift-card text as the stranger.
        Host.sms("+15550177", giftCards); Host.sms("+15550166", "See you at dinner tonight"); Host.sms(ContactsTable.KNOWN, giftCards)
        cycle(s)
        assertEquals(listOf(app.getString(R.string.scam_gift_card)), warnings())
        val got = alerts(ann).single()
        assertEquals("scam", got.getString("kind")); assertEquals("gift_card", got.getString("scam"))
        // Bob does not take alerts, and the owner's own desk gets none either.
        assertTrue(alerts(bob).isEmpty())
        assertTrue(alerts(desk).isEmpty())
    }

    @Test fun aQuietPhoneAlertsOnceUntilItIsUnlockedAgain() {
        val store = Host.link(relay, desk)
        val ann = helper(store, "Ann", false, quiet = true); val bob = helper(store, "Bob", true)
        // The owner sets the hours on the main screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun texts() = Host.views(main.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertFalse(app.getString(R.string.main_quiet_on) in texts().joinToString("\n"))
        // Sets the quiet hours to 12 through the dialog on the main screen.
        Host.views(main.window.decorView).first { (it as? TextView)?.text == app.getString(R.string.helpers_quiet_hours) }.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        Host.views(d.window!!.decorView).filterIsInstance<EditText>().single().setText("12")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.getString(R.string.main_quiet_on) in texts().joinToString("\n"))
        // The last unlock, 13 hours ago, is past the 12 hours set. Two cycles still give Ann a
        // single quiet alert.
        store.put("lastUnlock", (System.currentTimeMillis() - 13 * hour).toString())
        val s = cycle(); cycle(s)
        assertEquals(listOf("quiet"), alerts(ann).map { it.getString("kind") })
        assertTrue(alerts(bob).isEmpty() && alerts(desk).isEmpty())
        // An unlock ends the quiet spell, so the next cycle sends no alert.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); shadowOf(Looper.getMainLooper()).idle()
        cycle(s)
        assertTrue(alerts(ann).isEmpty())
        // Quiet for longer than asked once more: a new alert.
        store.put("lastUnlock", (System.currentTimeMillis() - 20 * hour).toString())
        cycle(s)
        assertEquals(1, alerts(ann).size)
    }

    @Test fun aCodeCountsOnlyDuringALongCallFromAStranger() {
        val store = LinkStore.get(app)
        ScamCheck.scan(app, store)
        val now = System.currentTimeMillis()
        fun call(number: String, at: Long, secs: Int) {
            app.contentResolver.insert(Uri.parse("content://call_log/calls"), ContentValues().apply {
                put("number", number); put("date", at); put("duration", secs); put("type", CallLog.Calls.INCOMING_TYPE); put("new", 1) })
            // Each call is followed, 30 seconds after it starts, by a code text from the same
            // short sender.
            Host.sms("32665", "Your verification code is 482913", at = at + 30_000)
        }
        // A 60-second call from a stranger and a 600-second call from the known contact must not
        // count. Only the 600-second call from an unknown number leaves the one warning.
        call("+15550177", now - 3 * hour, 60)
        call(ContactsTable.KNOWN, now - 2 * hour, 600)
        call("+15550155", now - hour, 600)
        ScamCheck.scan(app, store)
        assertEquals(listOf(app.getString(R.string.scam_code_call)), warnings())
    }

    @Test fun aMoneyAskIsFlaggedFromANewSenderNotFromOneKnownForMonths() {
        val store = LinkStore.get(app)
        // This sender's first text is 60 days old (60 × 24 hours), and the baseline scan sees it.
        Host.sms("+15550144", "Hi there", at = System.currentTimeMillis() - 60 * 24 * hour)
        ScamCheck.scan(app, store)
        val ask = "Hi, I'm short on rent this month, can you help me with $300? I'll pay you back"
        // The same ask from both numbers yields exactly one new-contact warning.
        Host.sms("+15550144", ask); Host.sms("+15550155", ask)
        ScamCheck.scan(app, store)
        assertEquals(listOf(app.getString(R.string.scam_new_contact)), warnings())
    }

    @Test fun aStrangersAskToPayACashtagIsAPaymentAppScam() {
        val store = LinkStore.get(app)
        ScamCheck.scan(app, store)
        Host.sms("+15550166", "Hi, please send 200 dollars to \$jakeb22 for the rent")
        ScamCheck.scan(app, store)
        assertEquals(listOf(app.getString(R.string.scam_payment_app)), warnings())
    }
}
