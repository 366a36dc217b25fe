/*
 * Exercises MainActivity only through its views: helpers find views by their exact text under the
 * window's decor view and click them, while a Desk on the RelayStub plays the computer side of
 * pairing. Host.until waits for each pairing screen to appear before the next tap. linkUpTo walks
 * code entry, the optional words check, consent and the number screen in that order. The tests
 * then inspect LinkStore and the relay to see what pairing, the refusals and the owner's controls
 * left behind.
 */
package com.renmerel.phoneclone

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val relay = RelayStub().start()
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.views() = Host.views(window.decorView)
    private fun MainActivity.shows(s: String) = views().any { (it as? TextView)?.text?.toString() == s }
    /**
     * Matches whole view text only. It clicks the first match and throws if no view shows that
     * text.
     */
    private fun MainActivity.tap(s: String) = views().first { (it as? TextView)?.text?.toString() == s }.performClick()
    private fun MainActivity.str(id: Int) = getString(id)
    /** Types the code as the user would and runs the steps up to the number, which it returns. */
    private fun MainActivity.linkUpTo(code: String, words: Boolean = false, agree: Boolean = true): String? {
        // single() throws unless the screen shows exactly one text field.
        views().filterIsInstance<EditText>().single().setText(code)
        tap(str(R.string.pair_code_go))
        // Here, only invitations pass through the words screen, and the match button is tapped to
        // accept them.
        if (words) { Host.until("words") { shows(str(R.string.pair_words_match)) }; tap(str(R.string.pair_words_match)) }
        Host.until("consent") { shows(str(R.string.consent_agree)) }
        views().filterIsInstance<CheckBox>().single().isChecked = agree
        tap(str(R.string.consent_agree))
        Host.until("number") { shows(str(R.string.pair_number_body)) }
        // The number is the first text made of exactly six digits, or null when the screen shows
        // none.
        return views().mapNotNull { (it as? TextView)?.text?.toString() }.firstOrNull { Regex("^\\d{6}$").matches(it) }
    }

    @Test fun opensShowingTheLinkAndStartsTheServiceWhenLinked() {
        val a = open()
        assertTrue(a.shows(a.str(R.string.not_linked)))
        // While unlinked, opening the screen starts no service.
        assertNull(shadowOf(Host.app).nextStartedService)
        Host.link(relay, Desk("Study PC"))
        val b = open()
        assertTrue(b.shows(b.getString(R.string.linked_to, "Study PC")))
        assertEquals(LinkService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
    }

    @Test fun linksAComputerByCodeAndAFamilyOneByInvitation() {
        val desk = Desk("Home PC")
        val a = open()
        // The dashed code is typed in lower case and is still accepted.
        val n = a.linkUpTo(PairLogic.dashed(desk.openRoom(relay.url)).lowercase())!!
        assertTrue(desk.phoneHello() != null)
        desk.confirm(n)
        Host.until("linked") { a.shows(a.str(R.string.pair_linked)) }
        val store = LinkStore.get(Host.app)
        val c = store.computer(desk.dev)!!
        assertEquals("Home PC" to "own", c.name to c.whose)
        // A new computer gets the switches of PairLogic.floor(), compared through their string
        // forms.
        assertEquals(PairLogic.floor().toString(), c.switches.toString())
        assertTrue(store.get("consent:${desk.dev}") != null)
        assertTrue(desk.awaitLink())
        val started = shadowOf(Host.app).nextStartedService
        // After linking, the service is started with EXTRA_HELLO set.
        assertTrue(started.getBooleanExtra(LinkService.EXTRA_HELLO, false))
        // A family invitation on the same link: the words first, then the number.
        val fam = Desk("Mum's laptop")
        val b = open()
        val words = Host.app.resources.openRawResource(R.raw.wordlist_eff_short).bufferedReader().readLines()
        // The family room's code is typed as returned, without dashes. The desk builds its phrase
        // from the same raw word list the app reads.
        val m = b.linkUpTo(fam.openRoom(relay.url, whose = "family"), words = true)!!
        fam.phoneHello(); fam.confirm(m, fam.phrase(words))
        Host.until("invited") { b.shows(b.str(R.string.pair_linked)) }
        assertEquals("family", store.computer(fam.dev)!!.whose)
        // The invited computer joins the existing link instead of creating a new one.
        assertEquals(desk.link, store.linkIdHex)
    }

    @Test fun refusalsEndWithTheirTextAndStoreNothing() {
        val a = open()
        a.views().filterIsInstance<EditText>().single().setText("not a code")
        a.tap(a.str(R.string.pair_code_go))
        // A malformed code is refused on the field itself, as the field's error text.
        assertEquals(a.str(R.string.pair_code_bad), a.views().filterIsInstance<EditText>().single().error.toString())
        // Waits for the refusal text, taps done and idles the main looper, so the screen is back
        // to a single code field for the next case.
        fun ends(msg: Int, act: MainActivity) { Host.until("refusal") { act.shows(act.str(msg)) }; act.tap(act.str(R.string.pair_done)); shadowOf(Looper.getMainLooper()).idle() }
        // A keepsake invitation.
        a.views().filterIsInstance<EditText>().single().setText(Desk().openRoom(relay.url, whose = "keepsake"))
        a.tap(a.str(R.string.pair_code_go)); ends(R.string.invite_keepsake_refused, a)
        // A wrong number typed on the computer.
        val d = Desk()
        // Uses 000000, or 111111 when 000000 happens to be the real number, so the confirmed
        // number is always wrong.
        a.linkUpTo(d.openRoom(relay.url)); d.phoneHello(); d.confirm("000000".takeIf { it != MainActivity.number(d.room!!.hex, Keys.identityPub(), d.idPub) } ?: "111111")
        ends(R.string.pair_wrong_number, a)
        // An invitation whose words the computer did not confirm.
        val f = Desk()
        val n = a.linkUpTo(f.openRoom(relay.url, whose = "family"), words = true)!!
        // The desk confirms the number without the phrase, so the words count as unconfirmed.
        f.phoneHello(); f.confirm(n)
        ends(R.string.pair_words_not_confirmed, a)
        // Words that differ end it on the phone.
        a.views().filterIsInstance<EditText>().single().setText(Desk().openRoom(relay.url, whose = "business"))
        a.tap(a.str(R.string.pair_code_go))
        Host.until("words") { a.shows(a.str(R.string.pair_words_differ)) }; a.tap(a.str(R.string.pair_words_differ))
        ends(R.string.pair_words_not_confirmed, a)
        val store = LinkStore.get(Host.app)
        // None of the refused pairings left a computer or a link in the store.
        assertTrue(store.computers().isEmpty()); assertFalse(store.linked)
    }

    @Test fun ownerSwitchesPauseSendRemoveAndUnlink() {
        val desk = Desk("Home PC"); val other = Desk("Old PC")
        val store = Host.link(relay, desk, other)
        val a = open()
        // Two taps on pause leave every computer paused, and one tap on resume unpauses the desk.
        a.tap(a.str(R.string.main_pause)); a.tap(a.str(R.string.main_pause))
        assertTrue(store.computers().all { it.paused })
        a.tap(a.str(R.string.main_resume))
        assertFalse(store.computer(desk.dev)!!.paused)
        a.views().filterIsInstance<Switch>().first().isChecked = true
        assertTrue(store.computer(desk.dev)!!.sendingOn)
        // Confirms the most recent alert dialog, which both removal and unlinking ask for.
        fun yes() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The last remove button is the one for the other computer, as the following wait and
        // relay check rely on.
        a.views().last { (it as? TextView)?.text == a.str(R.string.main_remove) }.performClick(); yes()
        Host.until("removed") { store.computer(other.dev) == null }
        assertFalse(relay.links[desk.link]!!.devices.containsKey(other.dev))
        a.tap(a.str(R.string.unlink)); yes()
        Host.until("unlinked") { !store.linked }
        // Unlinking also marks the link deleted on the relay.
        assertTrue(relay.links[desk.link]!!.deleted)
    }
}
