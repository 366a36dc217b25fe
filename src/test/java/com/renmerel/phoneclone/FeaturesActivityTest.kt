/*
 * Tests the features screen and the notif-set rules. The screen test links one own computer and
 * adds a family one, then turns notifications off, which also takes away the calls button. It
 * keeps photos off, and allows notifications again only through a confirming dialog. It then
 * checks the status items LinkService sends for those changes. The second test checks which
 * notif-set requests are refused: while notifications are kept off, calls without notifications,
 * or the app's notifications disabled.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FeaturesActivityTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    private val app get() = Host.app
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    /** The row of a feature: its label and status, and its button if it has one. */
    private fun row(a: FeaturesActivity, label: Int): Pair<String, Button?> {
        // A row is a LinearLayout whose first child is a TextView reading the label, a newline,
        // then the status. Its button, if any, is the second child.
        val r = Host.views(a.window.decorView).filterIsInstance<LinearLayout>().first { l ->
            l.childCount > 0 && (l.getChildAt(0) as? TextView)?.text?.startsWith(app.getString(label) + "\n") == true }
        return (r.getChildAt(0) as TextView).text.toString().substringAfter("\n") to (r.getChildAt(1) as? Button)
    }

    @Test fun screenTurnsOffKeepsOffAndAllowsAgainAfterConfirming() {
        val other = Desk("Shared PC")
        val store = Host.link(relay, desk)
        store.addComputer(other.dev, other.name, "family", other.idPub, 1, null, PairLogic.floor())
        // Notifications and calls start on for the own computer, so their rows offer turning them
        // off.
        store.put("notifOn:${desk.dev}", "1"); store.put("callsOn:${desk.dev}", "1")
        val a = Robolectric.buildActivity(FeaturesActivity::class.java).setup().get()
        val texts = Host.views(a.window.decorView).filterIsInstance<TextView>()
        assertEquals(1, texts.count { it.text == app.getString(R.string.features_not_own) })
        assertEquals(4, texts.count { it is Button })   // the own computer's three, and done

        // Turning notifications off posts a notice tagged feature:<dev>:notifs. It also removes
        // the calls button, and the calls row then says calls need notifications.
        row(a, R.string.features_notifs).second!!.performClick()
        Host.until("calls kept off") { row(a, R.string.features_calls).second == null }
        assertEquals(app.getString(R.string.features_calls_with_notifs), row(a, R.string.features_calls).first)
        assertEquals(app.getString(R.string.computer_action_off, desk.name, app.getString(R.string.feature_notifs)),
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("feature:${desk.dev}:notifs", 0).extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Photos is not on, so its button only keeps it off. After the click the button offers
        // allow instead.
        val photos = row(a, R.string.features_photos).second!!
        assertEquals(app.getString(R.string.features_keep_off), photos.text)
        photos.performClick()
        Host.until("photos kept off") { row(a, R.string.features_photos).second?.text == app.getString(R.string.features_allow) }

        val allow = row(a, R.string.features_notifs).second!!
        allow.performClick()
        // The negative button cancels, so notifications stay blocked. Only the positive button
        // allows them again and brings the calls button back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(FeatureGate.blocked(store, desk.dev, "notifs"))
        allow.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.until("calls allowed") { row(a, R.string.features_calls).second != null }
        // Allowing again lifts the block without turning anything on, so no feature ends ON.
        assertEquals(listOf("OFF", "OFF", "KEPT_OFF"), FeatureGate.FEATURES.map { FeatureGate.state(store, desk.dev, it).name })

        // The computer is told of each change with a status item once the service runs.
        val s = Robolectric.buildService(LinkService::class.java, shadowOf(app).nextStartedService).create()
        s.startCommand(0, 1); shadowOf(s.get().work.looper).idle()
        val told = desk.read().filter { it.optString("t") == "status" }.map { it.getJSONObject("notifs") }
        // There is one status item per change. After notifications off and after photos kept off,
        // both notifications and calls read blocked; after allowing again, neither does.
        assertEquals(listOf("true true", "true true", "false false"), told.map { "${it["blocked"]} ${it["callsBlocked"]}" })
    }

    /** What a computer may change with `notif-set`, and what the user keeps. */
    @Test fun planRulesKeptOffCallsWithoutNotificationsAndHiddenNotices() {
        val store = Host.link(relay, desk)
        fun set(vararg kv: Pair<String, Boolean>): String? {
            // set builds one notif-set command from the given switches. It returns the reply's
            // error code, or null when the command succeeds.
            val cmd = JSONObject().put("t", "notif-set").put("id", "1").also { j -> kv.forEach { j.put(it.first, it.second) } }
            val r = JSONObject(String(CommandHandler.handle(app, store, store.computer(desk.dev)!!, cmd).single().plain))
            return r.optJSONObject("err")?.getString("code")
        }
        // turnOff keeps notifications off for this computer, so both an on request and a calls
        // request are refused as kept off.
        FeatureNotice.turnOff(app, desk.dev, "notifs")
        assertEquals("E_KEPT_OFF", set("on" to true))
        assertEquals("E_KEPT_OFF", set("calls" to true))
        FeatureNotice.allowAgain(app, desk.dev, "notifs")
        // Once allowed again, notifications are still off, so calls alone are refused.
        assertEquals("E_CALLS_NEED_NOTIFS", set("calls" to true))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With the app's notifications disabled, turning notifications on is refused.
        nm.setNotificationsEnabled(false)
        assertEquals("E_NOTICES_OFF", set("on" to true))
        nm.setNotificationsEnabled(true)
        assertNull(set("on" to true, "calls" to true))
        assertTrue(FeatureGate.isOn(store, desk.dev, "calls"))
        // Calls go off with notifications.
        assertNull(set("on" to false))
        assertEquals(FeatureGate.State.OFF, FeatureGate.state(store, desk.dev, "calls"))
    }
}
