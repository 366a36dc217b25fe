// The desktop stand-in (stubs/computer), not the app: a plain replacement for the program that
// commands the phone. It holds its own identity and prekey, seals commands to the phone's mailbox
// and opens what the phone sends it, through the app's own RelayClient and LinkCrypto.
package com.renmerel.phoneclone

import com.renmerel.phoneclone.parcels.ParcelCrypto
import java.security.KeyPair
import java.security.interfaces.ECPublicKey
import org.json.JSONObject

class Desk(val name: String = "Desk") {
    val identity: KeyPair = Keys.newPair()
    val idPub: ByteArray = Keys.raw(identity.public as ECPublicKey)
    val dev: String = LinkCrypto.hex(LinkCrypto.sha256(idPub).copyOf(8))
    val token: String = LinkCrypto.hex(java.security.SecureRandom().generateSeed(16))
    val tokHash: String get() = MainActivity.tokHash(token)
    private val prekeys = HashMap<Long, KeyPair>()
    var prekeyId = 0L; private set
    var relay = ""; var link = ""; var phoneDev = ""; var phoneIdPub = ByteArray(0)
    private var counter = 0L; private var phoneCounter = 0L; private var after = 0L
    /** Why the last envelope that did not open was refused. */
    var lastRefusal = ""

    var room: MainActivity.Room? = null; var code = ""

    init { rotate() }

    /** Opens a room with our hello: a plain link, or an invitation for [whose]. Returns the code. */
    fun openRoom(relay: String, whose: String? = null, exp: Long = System.currentTimeMillis() + 10 * 60_000L): String {
        this.relay = relay
        code = PairLogic.base32(MainActivity.random(10))
        val r = MainActivity.Room(code).also { room = it }
        val hello = JSONObject().put("t", "pcHello").put("v", 3).put("kind", if (whose == null) "pair" else "invite")
            .put("name", name).put("dev", dev).put("idPub", LinkCrypto.hex(idPub)).put("prekey", prekeyJson())
            .put("tokHash", tokHash).put("exp", exp)
        whose?.let { hello.put("whose", it) }
        RelayClient.roomPost(relay, r.hex, if (whose == null) "pair" else "invite", r.seal(hello))
        return code
    }

    private fun roomMsg(op: String): JSONObject? {
        val r = room ?: return null
        val a = RelayClient.room(relay, r.hex).json?.optJSONArray("msgs") ?: return null
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("op") == op }?.let { r.open(it.getString("b64")) }
    }

    /** The phone's answer in the room, once it came; it names the phone's identity. */
    fun phoneHello(): JSONObject? = roomMsg("phone")?.also {
        phoneDev = it.getString("dev"); phoneIdPub = LinkCrypto.unhex(it.getString("idPub"))
    }

    fun phrase(words: List<String>) = MainActivity.phrase(words, room!!.hex, phoneIdPub, idPub)

    /** Sends back the number read off the phone, and for an invitation the words we saw confirmed. */
    fun confirm(n: String, phrase: String? = null) {
        val j = JSONObject().put("n", n).put("v", 3).put("phraseOk", phrase != null)
        phrase?.let { j.put("ph", PairLogic.phraseHash(room!!.hex, it)) }
        RelayClient.roomPost(relay, room!!.hex, "confirm", room!!.seal(j))
    }

    /** The link the phone sent into the room; the room is closed once we have it. */
    fun awaitLink(): Boolean {
        val l = roomMsg("link") ?: return false
        link = l.getString("linkId"); phoneDev = l.getString("phoneDev"); phoneIdPub = LinkCrypto.unhex(l.getString("phoneIdPub"))
        RelayClient.roomDelete(relay, room!!.hex); room = null
        return true
    }

    /** A new prekey; older ones still open what was sealed to them. */
    fun rotate() { prekeyId++; prekeys[prekeyId] = Keys.newPair() }
    fun prekeyPub(): ByteArray = Keys.raw(prekeys.getValue(prekeyId).public as ECPublicKey)
    fun prekeyJson(sign: KeyPair = identity): JSONObject = JSONObject().put("id", prekeyId).put("pub", LinkCrypto.hex(prekeyPub()))
        .put("sig", LinkCrypto.hex(Keys.sign(sign.private, LinkCrypto.prekeySigData(LinkCrypto.unhex(dev), prekeyId, prekeyPub()))))

    fun publish() = RelayClient.putPrekey(relay, link, token, dev, prekeyJson())

    /** Seals a command to the phone under its published prekey and posts it. */
    fun send(cmd: JSONObject, counterOverride: Long? = null): RelayClient.Resp {
        val pre = RelayClient.getPrekey(relay, link, token, phoneDev).json ?: error("the phone has no prekey")
        val pid = pre.getLong("id"); val pub = LinkCrypto.unhex(pre.getString("pub"))
        check(LinkCrypto.verify(phoneIdPub, LinkCrypto.prekeySigData(LinkCrypto.unhex(phoneDev), pid, pub), LinkCrypto.unhex(pre.getString("sig"))))
        return RelayClient.post(relay, link, token, phoneDev, seal(cmd, pid, pub, counterOverride ?: ++counter))
    }

    fun seal(cmd: JSONObject, pid: Long, pub: ByteArray, n: Long): ByteArray = LinkCrypto.seal(2, LinkCrypto.unhex(link),
        LinkCrypto.unhex(phoneDev), phoneIdPub, pid, pub, n, 0, cmd.toString().toByteArray(), identity)

    /** Everything the phone sent since the last read, opened, in order; the mailbox is acked. */
    fun read(): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        while (true) {
            val j = RelayClient.mail(relay, link, token, after).json ?: return out
            val items = j.getJSONArray("items")
            for (i in 0 until items.length()) {
                val m = items.getJSONObject(i)
                val r = LinkCrypto.open(java.util.Base64.getDecoder().decode(m.getString("b64")), 1, LinkCrypto.unhex(link),
                    LinkCrypto.unhex(dev), idPub, mapOf(phoneDev to phoneIdPub), { prekeys[it]?.private }, { phoneCounter })
                r.opened?.let { phoneCounter = it.counter; out.add(JSONObject(it.text)) } ?: run { lastRefusal = r.reason }
                after = m.getLong("seq")
            }
            if (items.length() > 0) RelayClient.ack(relay, link, token, after)
            if (!j.optBoolean("more")) return out
        }
    }

    /** Seals [bytes] in pieces at the relay and gives the `parcel` offer that names them. */
    fun putParcel(bytes: ByteArray, name: String, kind: String): JSONObject {
        val key = ParcelCrypto.random(32); val pid = ParcelCrypto.random(16); val n = ParcelCrypto.pieces(bytes.size.toLong())
        for (i in 0 until n) check(RelayClient.call(relay, "PUT", "/v2/link/$link/parcels/${LinkCrypto.hex(pid)}/$i", token,
            raw = ParcelCrypto.seal(key, pid, i, n, bytes.copyOfRange(i * ParcelCrypto.PIECE, minOf(bytes.size, (i + 1) * ParcelCrypto.PIECE)))).code == 201)
        return JSONObject().put("t", "parcel").put("pid", LinkCrypto.hex(pid)).put("key", LinkCrypto.hex(key)).put("n", n)
            .put("size", bytes.size).put("sha256", LinkCrypto.hex(LinkCrypto.sha256(bytes))).put("name", name).put("kind", kind)
    }

    /** The file an offer from the phone names, fetched and opened; null when a piece is missing or fails, or the hash differs. */
    fun getParcel(offer: JSONObject): ByteArray? {
        val key = LinkCrypto.unhex(offer.getString("key")); val pid = offer.getString("pid"); val n = offer.getInt("n")
        val out = java.io.ByteArrayOutputStream()
        for (i in 0 until n) out.write(ParcelCrypto.open(key, LinkCrypto.unhex(pid), i, n,
            RelayClient.bytes(relay, "GET", "/v2/link/$link/parcels/$pid/$i", token).body ?: return null) ?: return null)
        return out.toByteArray().takeIf { LinkCrypto.hex(LinkCrypto.sha256(it)) == offer.getString("sha256") }
    }

    companion object {
        /**
         * Typed commands: `pair [family|business]`, `send {json}` (a command with `t` and `id`), `read`, `quit`.
         * The relay's URL is the argument; its trust store comes as javax.net.ssl.trustStore.
         */
        @JvmStatic fun main(args: Array<String>) {
            val d = Desk(System.getProperty("desk.name") ?: "Desk")
            d.relay = args.firstOrNull() ?: error("usage: Desk <relay url>")
            val input = System.`in`.bufferedReader()
            fun ask(q: String): String { print(q); System.out.flush(); return input.readLine() ?: "" }
            fun poll(what: String, get: () -> Boolean) { repeat(900) { if (get()) return; Thread.sleep(1_000) }; error("no $what") }
            while (true) {
                val line = ask("> ").trim()
                val cmd = line.substringBefore(' '); val rest = line.substringAfter(' ', "")
                runCatching { when (cmd) {
                    "pair" -> {
                        val whose = rest.ifBlank { null }
                        val code = d.openRoom(d.relay, whose)
                        println("code ${PairLogic.dashed(code)}  link https://invite.example/join#$code")
                        poll("answer from the phone") { d.phoneHello() != null }
                        val phrase = whose?.let {
                            val words = java.io.File(System.getProperty("desk.words", "src/main/res/raw/wordlist_eff_short.txt")).readLines()
                            d.phrase(words).also { w -> println("words: $w") }
                        }
                        val ok = phrase != null && ask("do the phone's words match? (y/n) ").startsWith("y")
                        d.confirm(ask("number shown on the phone: ").trim(), if (ok) phrase else null)
                        poll("link") { d.awaitLink() }
                        println("linked: link ${d.link}, phone ${d.phoneDev}")
                        d.publish()
                    }
                    "send" -> println("relay answered ${d.send(JSONObject(rest)).code}")
                    "read" -> d.read().forEach { println(it.toString(2)) }
                    "quit" -> return
                    "" -> {}
                    else -> println("pair [family|business] | send {json} | read | quit")
                } }.onFailure { println("failed: ${it.message}") }
            }
        }
    }
}
