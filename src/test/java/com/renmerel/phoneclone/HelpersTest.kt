/*
 * Tests the helper flow end to end on two phones simulated in one Robolectric app. The owner's
 * screen issues a pairing code. The helper's screen takes that code, then the six-digit number the
 * owner's screen shows, until both screens report the link. The owner's side then queues a scam
 * alert and flushes it, and HelperSync shows it on the helper's side. After the owner removes the
 * helper, the next sync drops the link and posts the removal notice. Calling LinkStore.reset
 * between roles makes LinkStore.get open the store of the phone in play.
 */
package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.File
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

/** Two phones in one test: the owner's store, and the helper's in a folder of its own. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val relay = RelayStub().start()
    /**
     * The helper's phone is the same app with its own no-backup folder. It returns itself as the
     * application context, so code that asks for one still lands in that folder.
     */
    private val helperPhone = object : ContextWrapper(Host.app) {
        override fun getApplicationContext() = this
        override fun getNoBackupFilesDir() = File(Host.app.filesDir, "helper-phone").apply { mkdirs() }
    }
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    private fun asOwner() = LinkStore.reset().let { LinkStore.get(Host.app) }
    /**
     * The helper's store is opened fresh, so it needs the relay URL put in again.
     */
    private fun asHelper() = LinkStore.reset().let { LinkStore.get(helperPhone).also { it.put("relay", relay.url) } }
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.texts() = Host.views(window.decorView).filterIsInstance<TextView>()
    private fun MainActivity.find(re: String) = texts().map { it.text.toString() }.firstOrNull { Regex(re).matches(it) }
    /**
     * Tapping idles the main looper so the click's work runs before the next step.
     */
    private fun MainActivity.tap(id: Int) { texts().last { it.text.toString() == getString(id) }.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun alerts() = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).activeNotifications
        .filter { it.notification.channelId == HelperHandler.CHANNEL }

    @Test fun ownerAddsAHelperWhoGetsAlertsUntilRemoved() {
        val desk = Desk()
        val owner = Host.link(relay, desk)
        val ownerScreen = open()
        ownerScreen.tap(R.string.helpers_add)
        ownerScreen.texts().filterIsInstance<EditText>().single().setText("Ann")
        ownerScreen.tap(R.string.helpers_add)
        // The code is four groups of four base32 characters, joined by dashes.
        Host.until("code") { ownerScreen.find("^[A-Z2-7]{4}(-[A-Z2-7]{4}){3}$") != null }
        val code = ownerScreen.find("^[A-Z2-7]{4}(-[A-Z2-7]{4}){3}$")!!
        // The helper's phone takes the code.
        asHelper()
        val helperScreen = open()
        helperScreen.tap(R.string.helper_help_someone)
        helperScreen.texts().filterIsInstance<EditText>().let { it[0].setText(code); it[1].setText("Bob") }
        helperScreen.tap(R.string.pair_code_go)
        Host.until("number box") { helperScreen.find(helperScreen.getString(R.string.helper_send_number)) != null }
        // The owner's screen shows a six-digit number, which the helper types into its own screen
        // and sends.
        Host.until("number") { ownerScreen.find("^\\d{6}$") != null }
        helperScreen.texts().filterIsInstance<EditText>().single().setText(ownerScreen.find("^\\d{6}$"))
        helperScreen.tap(R.string.helper_send_number)
        Host.until("added") { ownerScreen.find(ownerScreen.getString(R.string.helper_added)) != null }
        Host.until("helping") { helperScreen.find(helperScreen.getString(R.string.helper_now_helping)) != null }
        val link = LinkStore.get(Host.app).helping().single()
        assertEquals(desk.link to desk.phoneDev, link.linkId to link.phoneDev)
        val hDev = LinkCrypto.hex(Keys.devId())
        // The owner's phone queues an alert; the helper's periodic run shows it.
        asOwner()
        assertEquals("Bob", owner.helpers().single().name)
        LinkStore.get(Host.app).run {
            enqueue(hDev, listOf(LinkStore.Item.json(JSONObject().put("t", "alert").put("kind", "scam").toString())))
            // The owner's outbox is flushed to the relay at once, so the helper's next sync finds
            // the alert.
            assertEquals(0L, Outbox.flush(this))
        }
        asHelper()
        HelperSync.run(helperPhone)
        assertTrue(alerts().single().notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!.endsWith(Host.app.getString(R.string.helper_alert_scam)))
        // Removed by the owner: the helper's side lets the link go.
        asOwner()
        val ownerScreenAgain = open()
        // Only a Remove button below the helpers heading belongs to the helper, so the earlier
        // ones are skipped.
        ownerScreenAgain.texts().first { it.text.toString() == ownerScreenAgain.getString(R.string.main_remove) && ownerScreenAgain.texts().indexOf(it) > ownerScreenAgain.texts().indexOfFirst { t -> t.text.toString() == ownerScreenAgain.getString(R.string.helpers_title) } }.performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Host.until("removed") { LinkStore.get(Host.app).helpers().isEmpty() }
        asHelper()
        // On its next sync the helper's side learns of the removal, clears its link and posts the
        // removed notice.
        HelperSync.run(helperPhone)
        assertTrue(LinkStore.get(helperPhone).helping().isEmpty())
        assertTrue(alerts().any { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == Host.app.getString(R.string.helper_removed_body) })
    }
}
