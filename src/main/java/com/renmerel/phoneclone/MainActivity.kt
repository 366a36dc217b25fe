/*
 * An Activity that links this phone to computers and to helper phones through a relay, with its
 * whole interface built in code. render() rebuilds the main screen from LinkStore each time, and
 * step() swaps in one linking screen; while a step shows, render() does nothing until step(null)
 * clears it. Network work runs on plain threads through bg, and screen changes come back through
 * the main-looper Handler. Linking a computer runs pair, then words (for invitations only), then
 * consent, then showNumber, then finishLink. Helper linking has two sides: addHelper and
 * openHelperRoom on the owner phone, and beHelper and helpWith on the helper phone. Both sides
 * exchange messages in a Room, which is sealed with AES-GCM under a key derived from the shared
 * code.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.renmerel.phoneclone.screen.HelpSessionService
import java.security.SecureRandom
import java.text.DateFormat
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The start: the link's state, linking a computer with a code (typed, or from the invite or deep
 * link), the switches the owner holds for each computer, and unlinking.
 */
class MainActivity : Activity() {
    /**
     * Every change of screen made from a background thread goes through this main-looper handler,
     * because views may only be touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /** While linking, the screen shows the steps instead of the link's state. */
    private var stepView: View? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Only an intent that carries data starts linking. A plain launch leaves the screen to
        // onResume, which runs after onCreate and draws it.
        linkFrom(intent)
    }

    /**
     * A deep link that arrives while the activity already exists comes here rather than to
     * onCreate, so it takes the same linking path.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); linkFrom(i) }

    override fun onResume() {
        super.onResume()
        // If a linking step is on screen, render returns at once, so coming back to the app in the
        // middle of linking keeps that step.
        render()
        LinkService.start(this)
        // The helper sync runs once now in the background and is also scheduled as a job, but only
        // when this phone helps at least one owner.
        if (LinkStore.get(this).helping().isNotEmpty()) { bg { HelperSync.run(this) }; HelperSyncJob.schedule(this) }
    }

    /** The screen capture the user granted goes to the help session, which offers it to the first helper. */
    @Deprecated("Activity result") override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // Only the CAPTURE request, granted and with data, starts the help session. A refused
        // prompt does nothing.
        if (request == CAPTURE && result == RESULT_OK && data != null)
            // The grant's result code and data are handed to the service as extras; the service
            // starts the capture with them.
            startForegroundService(Intent(this, HelpSessionService::class.java)
                .putExtra(HelpSessionService.EXTRA_CODE, result).putExtra(HelpSessionService.EXTRA_DATA, data))
    }

    private fun linkFrom(i: Intent?) {
        val data = i?.dataString ?: return
        // The deep link is parsed by the same PairLogic.inviteCode as a typed code; null means the
        // code is not accepted, and the bad-code text fills the screen.
        PairLogic.inviteCode(data)?.let { pair(it) } ?: step(text(getString(R.string.pair_code_bad), 16f))
    }

    /**
     * Turns dp into pixels by the screen density, truncating the result; for example 24 at density
     * 2.75 gives 66.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun text(s: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = size; setPadding(0, dp(6), 0, dp(6)); if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    private fun button(label: Int, click: () -> Unit) = Button(this).apply { text = getString(label); setOnClickListener { click() } }
    private fun column(vararg v: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(32), dp(24), dp(24)); v.forEach { addView(it) }
    }
    /**
     * Starts a new thread for each job. runCatching drops any exception, so the job has to report
     * its own failures through fail.
     */
    private fun bg(work: () -> Unit) = Thread { runCatching(work) }.start()
    /**
     * The positive button runs yes. The negative button only closes the dialog.
     */
    private fun confirm(q: String, yes: () -> Unit) = AlertDialog.Builder(this).setMessage(q)
        .setPositiveButton(R.string.yes) { _, _ -> yes() }.setNegativeButton(R.string.no, null).show()

    /** One step of linking fills the screen; null goes back to the link's state. */
    private fun step(v: View?) { ui.post {
        // A step posted after the activity has begun finishing is dropped.
        if (isFinishing) return@post
        // A non-null stepView blocks render. Setting it to null first lets the render call below
        // draw the main screen again.
        stepView = v
        if (v == null) render() else setContentView(ScrollView(this).apply { addView(column(v)) })
    } }

    /** A linking attempt ends here with its own text, and nothing stored. */
    private fun fail(msg: Int) = step(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The button returns to the link's state through step(null).
        addView(text(getString(msg), 16f)); addView(button(R.string.pair_done) { step(null) })
    })

    private fun render() {
        // Skipping while a step shows keeps onResume and changed() from wiping out a linking
        // screen.
        if (stepView != null) return
        val store = LinkStore.get(this)
        // Every view is rebuilt from the store on each call; nothing from an earlier render is
        // kept.
        val root = column(text(getString(R.string.app_name), 22f, bold = true))
        val computers = store.computers()
        root.addView(text(if (computers.isEmpty()) getString(R.string.not_linked)
            else getString(R.string.linked_to, computers.joinToString(", ") { it.name }), 16f))
        if (computers.isNotEmpty()) root.addView(text(getString(R.string.main_computers), 18f, bold = true))
        for (c in computers) {
            root.addView(text(c.name, 16f, bold = true))
            // The date added is formatted in the device locale. The paused line appears only while
            // paused, and a line for the sending state always follows.
            root.addView(text(getString(R.string.main_computer_detail, DateFormat.getDateInstance().format(Date(c.added))) +
                (if (c.paused) "\n" + getString(R.string.main_paused) else "") + "\n" +
                getString(if (c.sendingOn) R.string.main_sending_on else R.string.main_sending_off), 14f))
            root.addView(button(if (c.paused) R.string.main_resume else R.string.main_pause) {
                // The new pause state is stored, then changed() redraws the screen and sends a
                // hello so the computer learns of it.
                store.setPaused(c.dev, !c.paused); changed()
            })
            root.addView(Switch(this).apply {
                text = getString(R.string.main_owner_sending); isChecked = c.ownerSending
                // A switch change is stored at once with no confirmation, and a hello follows.
                setOnCheckedChangeListener { _, on -> store.setOwnerSending(c.dev, on); changed() }
            })
            root.addView(button(R.string.features_title) { startActivity(Intent(this, FeaturesActivity::class.java)) })
            root.addView(button(R.string.main_remove) {
                confirm(getString(R.string.main_remove_q)) { bg {
                    // The relay entry is removed first, then the local one. The call's result is
                    // not read, so the local entry goes either way; a missing relay, link or token
                    // is passed as an empty string.
                    RelayClient.removeComputer(store.relay ?: "", store.linkIdHex ?: "", store.token ?: "", c.dev)
                    // This runs on the bg thread, so the redraw is posted to the main thread.
                    store.removeComputer(c.dev); ui.post { render() }
                } }
            })
        }
        // Unlinking is offered only when the store says a link exists.
        if (store.linked) root.addView(button(R.string.unlink) {
            confirm(getString(R.string.main_stop_q)) { bg {
                RelayClient.removeLink(store.relay ?: "", store.linkIdHex ?: "", store.token ?: "")
                // Every stored link is forgotten, and then LinkService is stopped.
                store.forgetAll(); stopService(Intent(this, LinkService::class.java)); ui.post { render() }
            } }
        })
        if (store.linked) {
            root.addView(text(getString(R.string.helpers_title), 18f, bold = true))
            for (h in store.helpers()) {
                root.addView(text(h.name + "\n" + getString(R.string.helpers_since, DateFormat.getDateInstance().format(Date(h.added))), 14f))
                root.addView(button(R.string.main_remove) { confirm(getString(R.string.helpers_remove_q)) { bg {
                    RelayClient.removeComputer(store.relay ?: "", store.linkIdHex ?: "", store.token ?: "", h.dev)
                    store.removeHelper(h.dev); ui.post { render() }
                } } })
            }
            // Helpers appear here only when they have a quiet entry; an entry of 0 still counts,
            // with quiet alerts off.
            val quiet = quietHours(store)
            if (quiet.isNotEmpty()) {
                // One figure is shown for everyone because setQuietHours writes the same value to
                // all of them; for example {a: 0, b: 3} shows 3 and the on note.
                val hours = quiet.values.max()
                root.addView(text(getString(R.string.helpers_quiet_title), 16f, bold = true))
                root.addView(text(getString(R.string.helpers_quiet_note) +
                    (if (hours > 0) "\n" + getString(R.string.main_quiet_on) else ""), 14f))
                // Editing the hours writes to every helper in the map.
                root.addView(button(R.string.helpers_quiet_hours) { setQuietHours(quiet.keys, hours) })
            }
            root.addView(button(R.string.helpers_add) { addHelper() })
            if (store.helpers().isNotEmpty()) {
                root.addView(text(getString(R.string.help_me_title), 18f, bold = true))
                root.addView(text(getString(R.string.help_me_body), 14f))
                root.addView(button(R.string.help_me_button) {
                    // The system asks for screen capture, and the answer returns to
                    // onActivityResult under CAPTURE.
                    startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), CAPTURE)
                })
            }
        }
        // These are the links on which this phone acts as the helper.
        val helping = store.helping()
        if (helping.isNotEmpty()) root.addView(text(getString(R.string.helper_home_title), 18f, bold = true))
        for (l in helping) {
            root.addView(text(l.owner, 14f))
            root.addView(button(R.string.helper_stop) { confirm(getString(R.string.helper_stop_q)) { bg {
                // A leave message is queued to the owner's phone and flushed before this phone
                // removes its own device from the relay link, so the owner's phone hears of it.
                store.enqueue(l.phoneDev, listOf(LinkStore.Item.json(JSONObject().put("t", "leave").toString())))
                Outbox.flush(store)
                RelayClient.removeComputer(l.relay, l.linkId, l.tok, LinkCrypto.hex(Keys.devId()))
                store.removeHelping(l.linkId); ui.post { render() }
            } } })
        }
        root.addView(button(R.string.helper_help_someone) { beHelper() })
        root.addView(text(getString(R.string.link_with_code), 18f, bold = true))
        val code = EditText(this).apply { hint = getString(R.string.pair_code_title) }
        root.addView(text(getString(R.string.pair_code_body), 14f))
        root.addView(code)
        root.addView(button(R.string.pair_code_go) {
            // A typed code goes through the same parser as a deep link; a code that is not
            // accepted marks the box with an error.
            PairLogic.inviteCode(code.text.toString())?.let { pair(it) } ?: code.setError(getString(R.string.pair_code_bad))
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /** The helpers who take quiet alerts, with their hours: those with a `quiet:<dev>` entry, 0 while off. */
    private fun quietHours(store: LinkStore) =
        store.helpers().mapNotNull { h -> store.get("quiet:${h.dev}")?.toIntOrNull()?.let { h.dev to it } }.toMap()

    private fun setQuietHours(devs: Set<String>, now: Int) {
        // The box takes numbers only and is filled in only when the current hours are above 0.
        val box = EditText(this).apply { hint = getString(R.string.helpers_quiet_hours); inputType = InputType.TYPE_CLASS_NUMBER; if (now > 0) setText("$now") }
        // The same value is written under quiet:<dev> for each helper, then the screen is redrawn.
        fun set(hours: Int) { val store = LinkStore.get(this); devs.forEach { store.put("quiet:$it", "$hours") }; render() }
        // Done parses the box, and an empty or non-numeric entry gives 0; Off writes 0. The
        // entries stay in place, so these helpers still show in the quiet section.
        AlertDialog.Builder(this).setTitle(R.string.helpers_quiet_title).setView(box)
            .setPositiveButton(R.string.pair_done) { _, _ -> set(box.text.toString().toIntOrNull() ?: 0) }
            .setNegativeButton(R.string.helpers_quiet_off) { _, _ -> set(0) }.show()
    }

    /** The computers hear of an owner's switch with the next hello. */
    private fun changed() { render(); LinkService.start(this, hello = true) }

    // ------------------------------------------------------------------ linking --

    private fun pair(code: String) {
        // The working text shows before any network call, so the screen responds at once.
        step(text(getString(R.string.pair_working), 16f))
        bg {
            val store = LinkStore.get(this)
            val relay = store.relay ?: return@bg fail(R.string.relay_error)
            // readRoom has already shown its failure when it returns null, so this just stops.
            val (room, j) = readRoom(relay, code) ?: return@bg
            // The computer's hello is the room's first message, opened with the room key. A
            // missing message, or one that fails to open, counts as a bad code.
            val hello = j.optJSONArray("msgs")?.optJSONObject(0)?.let { room.open(it.optString("b64")) }
                ?: return@bg fail(R.string.pair_code_bad)
            // The resource flag tells PairLogic whether invitations are turned on. Every verdict
            // except OK ends with its own text.
            when (PairLogic.hello(hello, resources.getBoolean(R.bool.invitations))) {
                PairLogic.Hello.OK -> {}
                PairLogic.Hello.NEEDS_FAMILY -> return@bg fail(R.string.invite_needs_family)
                PairLogic.Hello.KEEPSAKE_REFUSED -> return@bg fail(R.string.invite_keepsake_refused)
                PairLogic.Hello.BAD -> return@bg fail(R.string.pair_bad)
            }
            val invite = hello.optString("kind") == "invite"
            // The room's kind, the hello's kind and its expiry are checked against the current
            // time.
            if (!PairLogic.roomAgrees(j.optString("kind"), invite, hello.optLong("exp"), System.currentTimeMillis()))
                return@bg fail(R.string.pair_bad)
            // The computer's identity key must be hex that decodes to exactly 64 bytes.
            val pcIdPub = runCatching { LinkCrypto.unhex(hello.getString("idPub")) }.getOrNull()?.takeIf { it.size == 64 }
                ?: return@bg fail(R.string.pair_bad)
            // The phone answers under op "phone" with its device id and identity key, so the
            // computer can derive the same number.
            RelayClient.roomPost(relay, room.hex, "phone", room.seal(JSONObject().put("t", "phoneHello").put("v", 3)
                .put("dev", LinkCrypto.hex(Keys.devId())).put("idPub", LinkCrypto.hex(Keys.identityPub()))))
            // The pairing state is carried through the steps that follow, all of which run on the
            // main thread.
            val p = Pairing(store, relay, room, hello, invite, pcIdPub)
            // An invitation goes through the words first. One's own computer goes straight to
            // consent.
            if (invite) ui.post { words(p) } else ui.post { consent(p) }
        }
    }

    private class Pairing(val store: LinkStore, val relay: String, val room: Room, val hello: JSONObject,
                          val invite: Boolean, val pcIdPub: ByteArray) {
        /**
         * phrase stays empty until words() sets it, and showNumber uses that to tell whether the
         * words were shown. consent is filled in when the user agrees.
         */
        var phrase = ""; var consent = JSONObject()
        /**
         * Read from the hello on each use; getString throws if the hello has no dev.
         */
        val dev: String get() = hello.getString("dev")
    }

    /** An invitation shows its words first; the number stays hidden until they are confirmed. */
    private fun words(p: Pairing) {
        // The word list is read on the main thread, with blank lines dropped.
        val list = resources.openRawResource(R.raw.wordlist_eff_short).bufferedReader().readLines().filter { it.isNotBlank() }
        // The phrase comes from the room id and both identity keys, so the computer can show the
        // same four words.
        p.phrase = phrase(list, p.room.hex, Keys.identityPub(), p.pcIdPub)
        step(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(R.string.pair_words_title), 20f, bold = true))
            addView(text(getString(R.string.pair_words_body), 14f))
            addView(text(p.phrase, 22f, bold = true))
            // Matching words lead to consent, and consent in turn leads to the number.
            addView(button(R.string.pair_words_match) { consent(p) })
            addView(button(R.string.pair_words_differ) { fail(R.string.pair_words_not_confirmed) })
        })
    }

    private fun consent(p: Pairing) {
        // An invitation shows a different checkbox text from one's own computer.
        val box = CheckBox(this).apply { text = getString(if (p.invite) R.string.consent_box_other else R.string.consent_box) }
        step(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(if (p.invite) R.string.invite_consent_title else R.string.consent_title), 20f, bold = true))
            addView(text(getString(R.string.consent_body) + "\n\n" + getString(R.string.consent_body2), 14f))
            addView(box)
            addView(button(R.string.consent_agree) {
                // Agree does nothing until the box is ticked.
                if (!box.isChecked) return@button
                // The record keeps the time, whose computer it is (own when the hello leaves it
                // out), the exact box text and whether words were shown. finishLink stores it.
                p.consent = JSONObject().put("at", System.currentTimeMillis()).put("whose", p.hello.optString("whose", "own"))
                    .put("box", box.text.toString()).put("words", p.invite)
                showNumber(p)
            })
            // Declining ends with the general pairing failure.
            addView(button(R.string.consent_no) { fail(R.string.pair_bad) })
        })
    }

    /** Shows the number made from both keys and waits for the computer to send it back. */
    private fun showNumber(p: Pairing) {
        // An invitation whose words were never shown cannot reach the number.
        if (!PairLogic.canShowNumber(p.invite, p.phrase.isNotEmpty())) return fail(R.string.pair_words_not_confirmed)
        // The number is computed from the same room and keys that the computer uses, so both
        // screens should show the same six digits.
        val n = number(p.room.hex, Keys.identityPub(), p.pcIdPub)
        step(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(R.string.pair_number_title), 20f, bold = true))
            addView(text(getString(R.string.pair_number_body), 14f))
            addView(text(n, 32f, bold = true))
            addView(text(getString(R.string.pair_number_waiting), 14f))
        })
        bg {
            // The computer has the room's time, fifteen minutes at most, to send the number back.
            val payload = roomWait(p.relay, p.room, "confirm")?.toString() ?: return@bg fail(R.string.pair_gone)
            // Only invitations carry a phrase hash; one's own computer passes an empty string.
            val ph = if (p.invite) PairLogic.phraseHash(p.room.hex, p.phrase) else ""
            when (PairLogic.confirm(payload, n, p.invite, ph)) {
                PairLogic.Confirm.WRONG_NUMBER -> fail(R.string.pair_wrong_number)
                PairLogic.Confirm.WORDS_NOT_CONFIRMED -> fail(R.string.pair_words_not_confirmed)
                // finishLink runs on this background thread and shows its result through done or
                // fail.
                PairLogic.Confirm.MATCH -> finishLink(p)
            }
        }
    }

    private fun finishLink(p: Pairing) {
        val store = p.store
        // The computer's hello must carry a prekey object with a public key in hex.
        val pre = p.hello.optJSONObject("prekey") ?: return fail(R.string.pair_bad)
        val prePub = runCatching { LinkCrypto.unhex(pre.getString("pub")) }.getOrNull() ?: return fail(R.string.pair_bad)
        if (!store.linked) {
            // The first computer creates the link with a random 16-byte id and a 32-byte token;
            // the relay receives only the token's hash.
            val linkId = LinkCrypto.hex(random(16)); val token = LinkCrypto.hex(random(32))
            if (!RelayClient.createLink(p.relay, linkId, LinkCrypto.hex(Keys.devId()), tokHash(token)).ok) return fail(R.string.relay_error)
            // The link is stored only after the relay has accepted it.
            store.setLink(linkId, token)
        }
        // Read after setLink, so a newly created link's id and token are used here.
        val link = store.linkIdHex!!; val tok = store.token!!
        // The computer is registered with the token hash taken from its own hello, along with its
        // prekey.
        if (!RelayClient.addComputer(p.relay, link, tok, p.dev, p.hello.optString("tokHash"), pre).ok) return fail(R.string.pair_error)
        val whose = if (p.invite) p.hello.optString("whose") else "own"
        // The name is cleaned, and an empty result falls back to the default label. A computer
        // that is not an invitation is recorded as own.
        store.addComputer(p.dev, PairLogic.clean(p.hello.optString("name")).ifEmpty { getString(R.string.a_computer) }, whose,
            p.pcIdPub, pre.optLong("id"), prePub, PairLogic.floor())
        // The consent record is kept under consent:<dev>.
        store.put("consent:${p.dev}", p.consent.toString())
        // The link message gives the computer the link id and the phone's device id and identity.
        RelayClient.roomPost(p.relay, p.room.hex, "link", p.room.seal(JSONObject().put("t", "link").put("v", 3)
            .put("linkId", link).put("phoneDev", LinkCrypto.hex(Keys.devId())).put("phoneIdPub", LinkCrypto.hex(Keys.identityPub()))))
        // A hello goes out at once so the new computer hears from the phone.
        LinkService.start(this, hello = true)
        done(R.string.pair_linked)
    }

    // ------------------------------------------------------------------ helpers --

    /** Owner side: opens a room for the helper, shows the number, adds the helper once it came back right. */
    private fun addHelper() {
        val name = EditText(this).apply { hint = getString(R.string.helper_name_hint) }
        // Scam alerts start ticked, and quiet alerts start unticked.
        val alerts = CheckBox(this).apply { text = getString(R.string.helpers_alert_scam); isChecked = true }
        val quiet = CheckBox(this).apply { text = getString(R.string.helpers_alert_quiet) }
        step(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(R.string.helper_add_title), 20f, bold = true))
            addView(text(getString(R.string.helper_add_body), 14f)); addView(name); addView(alerts); addView(quiet)
            addView(button(R.string.helpers_add) {
                // A name is required. It is cleaned before the room opens.
                if (name.text.isBlank()) name.setError(getString(R.string.helper_need_name))
                else openHelperRoom(PairLogic.clean(name.text.toString()), alerts.isChecked, quiet.isChecked)
            })
        })
    }

    private fun openHelperRoom(name: String, alerts: Boolean, quiet: Boolean) {
        // Taken once: the steps below wait on the other phone and use only these.
        val store = LinkStore.get(this)
        // Taken on the main thread before waiting.
        val me = LinkCrypto.hex(Keys.devId()); val myIdPub = Keys.identityPub()
        // A fresh code from 10 random bytes, base32-encoded, names the room and keys it.
        val code = PairLogic.base32(random(10))
        step(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(R.string.helper_share_body), 14f))
            // The code is shown with dashes for reading aloud; the share text below carries it in
            // a link.
            addView(text(PairLogic.dashed(code), 26f, bold = true))
            addView(text(getString(R.string.helper_share_text, "https://invite.example/helper#$code"), 14f))
            addView(text(getString(R.string.helper_waiting), 14f))
        })
        bg {
            val relay = store.relay ?: return@bg fail(R.string.relay_error)
            // A helper can join only a link that already exists.
            val link = store.linkIdHex ?: return@bg fail(R.string.helper_needs_link); val tok = store.token ?: return@bg fail(R.string.helper_needs_link)
            val room = Room(code)
            // The current prekey is used if there is one; otherwise a new one is made and uploaded
            // to the relay before use.
            val pre = store.prekeyPublic(store.currentPrekey() ?: store.newPrekey().also { RelayClient.putPrekey(relay, link, tok, me, store.prekeyPublic(it)) })
            // The room names its link in the open, so the helper can check the hello is for it.
            RelayClient.roomPost(relay, room.hex, "helper", link)
            // The owner's hello carries the link id, the device id, the identity key and the
            // prekey, sealed under the room key.
            RelayClient.roomPost(relay, room.hex, "owner", room.seal(JSONObject().put("t", "ownerHello").put("v", 4).put("kind", "helper")
                .put("linkId", link).put("dev", me).put("idPub", LinkCrypto.hex(myIdPub)).put("prekey", pre)))
            // Waits up to fifteen minutes for the helper's hello.
            val hello = roomWait(relay, room, "helperHello") ?: return@bg fail(R.string.helper_no_answer)
            // The helper's identity key must decode to exactly 64 bytes.
            val hIdPub = runCatching { LinkCrypto.unhex(hello.getString("idPub")) }.getOrNull()?.takeIf { it.size == 64 } ?: return@bg fail(R.string.pair_bad)
            // The owner's key goes in the phone position and the helper's in the other, so the
            // helper must derive the number in the same order.
            val n = number(room.hex, myIdPub, hIdPub)
            step(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(getString(R.string.pair_number_title), 20f, bold = true))
                addView(text(getString(R.string.helper_type_number), 14f)); addView(text(n, 32f, bold = true))
            })
            val answer = roomWait(relay, room, "confirm")?.toString() ?: return@bg fail(R.string.helper_no_answer)
            // Helper pairing has no words, so it passes false and an empty phrase hash.
            if (PairLogic.confirm(answer, n, false, "") != PairLogic.Confirm.MATCH) return@bg fail(R.string.pair_wrong_number)
            val helperPrekey = hello.optJSONObject("prekey") ?: return@bg fail(R.string.pair_bad)
            val dev = hello.optString("dev")
            // A device that is already a helper is turned away, and this check comes after the
            // number matched.
            if (store.helpers().any { it.dev == dev }) return@bg fail(R.string.helper_already)
            if (!RelayClient.addComputer(relay, link, tok, dev, hello.optString("tokHash"), helperPrekey).ok) return@bg fail(R.string.pair_error)
            // The helper's own cleaned name wins, and the owner's typed name fills in when it is
            // empty. A prekey that cannot be decoded is stored as null.
            store.addHelper(dev, PairLogic.clean(hello.optString("name")).ifEmpty { name }, alerts, hIdPub, helperPrekey.optLong("id"),
                runCatching { LinkCrypto.unhex(helperPrekey.getString("pub")) }.getOrNull())
            // A helper who takes quiet alerts starts with the hours the others have: off (0) when none.
            if (quiet) store.put("quiet:$dev", "${quietHours(store).values.maxOrNull() ?: 0}")
            // The link message carries the owner's prekey, which the helper stores for its side.
            RelayClient.roomPost(relay, room.hex, "link", room.seal(JSONObject().put("t", "link").put("v", 4).put("linkId", link)
                .put("phoneDev", me).put("phoneIdPub", LinkCrypto.hex(myIdPub)).put("prekey", pre)))
            done(R.string.helper_added)
        }
    }

    /** Helper side: takes the owner's code, answers with our keys, sends back the number, keeps the link we help on. */
    private fun beHelper() {
        val code = EditText(this).apply { hint = getString(R.string.invite_code_title) }
        val nameBox = EditText(this).apply { hint = getString(R.string.helper_my_name) }
        step(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(R.string.helper_be_title), 20f, bold = true)); addView(code); addView(nameBox)
            addView(button(R.string.pair_code_go) {
                // Parses the helper code, giving null when it is not accepted.
                val c = PairLogic.helperCode(code.text.toString())
                // The code is checked before the name, so only one error shows at a time.
                when {
                    c == null -> code.setError(getString(R.string.pair_code_bad))
                    nameBox.text.isBlank() -> nameBox.setError(getString(R.string.helper_need_my_name))
                    else -> helpWith(c, PairLogic.clean(nameBox.text.toString()))
                }
            })
        })
    }

    private fun helpWith(code: String, myName: String) {
        step(text(getString(R.string.helper_waiting), 16f))
        bg {
            val store = LinkStore.get(this)
            val relay = store.relay ?: return@bg fail(R.string.relay_error)
            val (room, j) = readRoom(relay, code) ?: return@bg
            val msgs = j.optJSONArray("msgs") ?: return@bg fail(R.string.relay_error)
            val all = (0 until msgs.length()).map { msgs.getJSONObject(it) }
            // The link id posted in the clear under op "helper".
            val roomLink = all.firstOrNull { it.optString("op") == "helper" }?.optString("b64")
            val hello = all.firstOrNull { it.optString("op") == "owner" }?.let { room.open(it.optString("b64")) }
            // ownerHelloOk checks the sealed hello against the room's link id.
            if (hello == null || !PairLogic.ownerHelloOk(hello, roomLink)) return@bg fail(R.string.pair_bad)
            // The token stays on this phone, and only its hash goes to the owner.
            val token = LinkCrypto.hex(random(32))
            // The current or a new prekey; its public part travels inside the sealed hello.
            val pre = store.currentPrekey() ?: store.newPrekey()
            RelayClient.roomPost(relay, room.hex, "helperHello", room.seal(JSONObject().put("t", "helperHello").put("v", 4)
                .put("dev", LinkCrypto.hex(Keys.devId())).put("idPub", LinkCrypto.hex(Keys.identityPub())).put("name", myName)
                .put("tokHash", tokHash(token)).put("prekey", store.prekeyPublic(pre))))
            ui.post {
                val numberBox = EditText(this).apply { hint = getString(R.string.helper_number_six) }
                step(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(getString(R.string.helper_type_number), 16f)); addView(numberBox)
                    addView(button(R.string.helper_send_number) {
                        val typed = numberBox.text.toString().trim()
                        // Exactly six digits after trimming are required; anything else marks the
                        // box.
                        if (!Regex("^\\d{6}$").matches(typed)) { numberBox.setError(getString(R.string.helper_number_six)); return@button }
                        step(text(getString(R.string.helper_waiting), 16f))
                        bg {
                            // The owner compares the typed number with its own.
                            RelayClient.roomPost(relay, room.hex, "confirm", room.seal(JSONObject().put("n", typed).put("v", 4)))
                            // The owner's link message arrives only after the number matched.
                            val linkMsg = roomWait(relay, room, "link") ?: return@bg fail(R.string.helper_no_answer)
                            val ownerPrekey = linkMsg.optJSONObject("prekey")
                            // A missing owner prekey gives id 0 and no key. The owner is labelled
                            // with a fixed resource string.
                            store.addHelping(hello.getString("linkId"), relay, token, hello.getString("dev"), LinkCrypto.unhex(hello.getString("idPub")),
                                ownerPrekey?.optLong("id") ?: 0L, ownerPrekey?.optString("pub")?.let { runCatching { LinkCrypto.unhex(it) }.getOrNull() }, getString(R.string.helper_someone))
                            // The room is deleted once the link is stored.
                            RelayClient.roomDelete(relay, room.hex)
                            // Scheduling the sync job keeps this helping link in sync from now on.
                            HelperSyncJob.schedule(this@MainActivity)
                            done(R.string.helper_now_helping)
                        }
                    })
                })
            }
        }
    }

    /** The room a code names and its record on the relay; null once the failure is shown. */
    private fun readRoom(relay: String, code: String): Pair<Room, JSONObject>? {
        val room = Room(code)
        val r = RelayClient.room(relay, room.hex)
        val j = r.json?.takeIf { r.ok }
        // A 404 means the room is gone or expired. Any other failure, including a reply with no
        // JSON, is a relay error.
        if (j == null) fail(if (r.code == 404) R.string.pair_gone else R.string.relay_error)
        return j?.let { room to it }
    }

    /** The first message under [op] in the room, opened; null when none came in the room's time. */
    private fun roomWait(relay: String, room: Room, op: String): JSONObject? {
        // Fifteen minutes from now, which is the room's lifetime.
        val until = System.currentTimeMillis() + 15 * 60_000L
        // Leaving the activity ends the wait early.
        while (System.currentTimeMillis() < until && !isFinishing) {
            // A failed fetch gives null and is treated as no messages yet.
            val msgs = RelayClient.room(relay, room.hex).json?.optJSONArray("msgs")
            (0 until (msgs?.length() ?: 0)).map { msgs!!.getJSONObject(it) }.firstOrNull { it.optString("op") == op }
                ?.let { return room.open(it.optString("b64")) }
            // Polls once a second, so about 900 times before giving up.
            Thread.sleep(1_000)
        }
        return null
    }

    private fun done(msg: Int) = step(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(getString(msg), 20f, bold = true))
        // The button returns to the link's state.
        addView(button(R.string.pair_done) { step(null) })
    })

    companion object {
        // The request code matched in onActivityResult.
        private const val CAPTURE = 11
        // One SecureRandom serves all nonces, ids, tokens and codes.
        private val rnd = SecureRandom()
        fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
        // The SHA-256 of the token's bytes, in hex; only this hash ever leaves the phone.
        fun tokHash(token: String) = LinkCrypto.hex(LinkCrypto.sha256(token.toByteArray()))

        // A label for the purpose, the room id and then the phone key before the computer key;
        // swapping the order gives other digits. The number takes the first four bytes as an
        // unsigned value mod 1,000,000 with zero padding, so 0x0001E240 shows 123456.
        private fun digest(what: String, roomHex: String, phoneIdPub: ByteArray, pcIdPub: ByteArray) = LinkCrypto.sha256(
            "phone-clone pair v3 $what|$roomHex|".toByteArray() + phoneIdPub + pcIdPub)

        /** Six digits made from both identity keys, so a key swapped in the room shows another number. */
        fun number(roomHex: String, phoneIdPub: ByteArray, pcIdPub: ByteArray): String =
            "%06d".format(java.nio.ByteBuffer.wrap(digest("number", roomHex, phoneIdPub, pcIdPub)).int.toLong().and(0xFFFFFFFFL) % 1_000_000)

        /** Four words from the list, made from both identity keys. */
        fun phrase(words: List<String>, roomHex: String, phoneIdPub: ByteArray, pcIdPub: ByteArray): String {
            val d = digest("words", roomHex, phoneIdPub, pcIdPub)
            // Each word comes from two digest bytes read big-endian, mod the list size; with a
            // list of 1,000 words, bytes 0x12 0x34 give 4660 % 1000 = 660.
            return (0 until 4).joinToString(" ") { i -> words[((d[2 * i].toInt() and 0xFF) shl 8 or (d[2 * i + 1].toInt() and 0xFF)) % words.size] }
        }
    }

    /** A room on the relay, named by the code and sealed with a key from it, so the relay reads none of it. */
    class Room(code: String) {
        /**
         * The AES key and the room id come from the code through HKDF with different labels, so
         * the id the relay sees does not give away the key.
         */
        private val key = LinkCrypto.hkdf(code.toByteArray(), "phone-clone room v3 key")
        /**
         * The first 16 bytes, in hex, make the 32-character room id.
         */
        val hex: String = LinkCrypto.hex(LinkCrypto.hkdf(code.toByteArray(), "phone-clone room v3 id").copyOf(16))

        fun seal(j: JSONObject): String {
            // A fresh 12-byte nonce is made for each message.
            val nonce = random(12)
            val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
                // The room id is bound as associated data, so a message copied into another room
                // fails to open.
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); updateAAD(hex.toByteArray())
                doFinal(j.toString().toByteArray())
            }
            // The nonce comes first, followed by the ciphertext with its 128-bit tag, all in
            // base64.
            return java.util.Base64.getEncoder().encodeToString(nonce + ct)
        }

        /**
         * Bad base64, a short input, a tag mismatch or text that is not JSON all give null.
         */
        fun open(b64: String): JSONObject? = runCatching {
            val b = java.util.Base64.getDecoder().decode(b64)
            JSONObject(String(Cipher.getInstance("AES/GCM/NoPadding").run {
                // The first 12 bytes are the nonce, and the rest is the ciphertext with its tag.
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b.copyOf(12))); updateAAD(hex.toByteArray())
                doFinal(b, 12, b.size - 12)
            }))
        }.getOrNull()
    }
}
