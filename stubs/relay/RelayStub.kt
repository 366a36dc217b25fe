// The stand-in relay (stubs/relay), not the app: a small working replacement of the relay server,
// written from RelayClient's calls as they stand. HTTPS on localhost with the certificate that
// TrustRelay makes. Rooms, links, devices, tokens, prekeys, mailboxes and parcels.
package com.renmerel.phoneclone

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class RelayStub : Dispatcher() {
    class Device(val dev: String, var tokHash: String, var prekey: JSONObject? = null, var seen: Instant = Instant.EPOCH)
    class Link(val id: String) {
        val devices = LinkedHashMap<String, Device>()
        val gone = HashSet<String>()
        var deleted = false
        val mail = ArrayList<Triple<Long, String, ByteArray>>()   // seq, to, envelope
        var seq = 0L
    }
    class Room(val kind: String, val msgs: MutableList<Pair<String, String>> = ArrayList(), val made: Long = System.currentTimeMillis())

    val links = ConcurrentHashMap<String, Link>()
    val rooms = ConcurrentHashMap<String, Room>()
    val parcels = ConcurrentHashMap<String, ByteArray>()
    val live = LiveRelay()
    /** While true every call answers 503, as a relay that is down. */
    @Volatile var down = false
    private val server = MockWebServer()
    val url: String get() = "https://localhost:${server.port}"

    fun start(): RelayStub {
        val held = HeldCertificate.decode(File(TrustRelay.install()).readText())
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        return this
    }
    fun stop() = server.shutdown()

    fun mailFor(link: String, dev: String): List<ByteArray> =
        synchronized(this) { links[link]?.mail?.filter { it.second == dev }?.map { it.third } ?: emptyList() }

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun json(code: Int, j: Any) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(j.toString())
    private fun code(c: Int) = MockResponse().setResponseCode(c)

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        if (down) return code(503)
        val full = request.path ?: "/"
        val path = full.substringBefore('?'); val query = full.substringAfter('?', "")
        val p = path.trim('/').split('/')
        val body = request.body.readByteArray()
        return runCatching {
            when {
                p.size >= 3 && p[0] == "v2" && p[1] == "room" -> room(request.method!!, p, String(body))
                p.size >= 3 && p[0] == "v2" && p[1] == "link" -> link(request, p, query, body)
                p.size == 4 && p[0] == "v2" && p[1] == "live" && p[3] == "ws" -> live.socket(p[2], request.getHeader("Authorization"))
                else -> code(404)
            }
        }.getOrElse { code(400) }
    }

    /** A room: the first message's op names its kind; messages are kept in order for both sides. */
    private fun room(method: String, p: List<String>, body: String): MockResponse {
        val id = p[2]
        return when {
            method == "GET" -> rooms[id]?.let { r -> json(200, JSONObject().put("kind", r.kind).put("made", r.made)
                .put("msgs", JSONArray(r.msgs.map { JSONObject().put("op", it.first).put("b64", it.second) }))) } ?: code(404)
            method == "DELETE" -> { rooms.remove(id); code(200) }
            method == "POST" && p.size == 4 -> { rooms.getOrPut(id) { Room(p[3]) }.msgs.add(p[3] to body); code(201) }
            else -> code(405)
        }
    }

    private fun link(request: RecordedRequest, p: List<String>, query: String, body: ByteArray): MockResponse {
        val method = request.method!!
        val id = p[2]
        val tok = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val l = links[id]
        // The unauthed POST to the link's own path creates it, naming the phone and its token hash.
        if (tok == null && method == "POST" && p.size == 3) {
            if (l != null) return code(409)
            val ph = JSONObject(String(body)).getJSONObject("phone")
            links[id] = Link(id).also { it.devices[ph.getString("dev")] = Device(ph.getString("dev"), ph.getString("")) }
            return code(201)
        }
        if (l == null) return code(404)
        if (l.deleted) return code(410)
        val h = tok?.let { sha(it) }
        val me = l.devices.values.firstOrNull { it.tokHash == h }
            ?: return code(if (l.gone.isNotEmpty() && h != null && l.gone.contains(h)) 410 else 401)
        me.seen = Instant.now()
        val phone = l.devices.values.first()
        val rest = p.drop(3)
        return when {
            // The authed POST to the link's own path is the ack: mail up to that sequence goes.
            rest.isEmpty() && method == "POST" -> {
                val upTo = JSONObject(String(body)).getLong("")
                l.mail.removeAll { it.second == me.dev && it.first <= upTo }; code(200)
            }
            rest.isEmpty() && method == "DELETE" -> { if (me !== phone) code(403) else { l.deleted = true; code(200) } }
            rest == listOf("computers") && method == "POST" -> {
                if (me !== phone) return code(403)
                val j = JSONObject(String(body))
                val d = Device(j.getString("dev"), j.getString(""), j.optJSONObject("prekey"))
                l.devices[d.dev] = d; code(201)
            }
            rest.size == 2 && rest[0] == "computers" && method == "DELETE" -> {
                if (me !== phone && me.dev != rest[1]) return code(403)
                l.devices.remove(rest[1])?.let { l.gone.add(it.tokHash) }
                l.mail.removeAll { it.second == rest[1] }; code(200)
            }
            rest == listOf("devices") && method == "GET" -> json(200, JSONObject().put("devices",
                JSONArray(l.devices.values.map { JSONObject().put("dev", it.dev).put("seen", it.seen.toString()) })))
            rest.size == 3 && rest[0] == "devices" && rest[2] == "prekey" -> {
                val d = l.devices[rest[1]] ?: return code(404)
                if (method == "PUT") { if (d !== me) code(403) else { d.prekey = JSONObject(String(body)); code(200) } }
                else d.prekey?.let { json(200, it) } ?: code(404)
            }
            rest.size == 2 && rest[0] == "mail" && method == "POST" -> {
                if (l.devices[rest[1]] == null) return code(404)
                l.mail.add(Triple(++l.seq, rest[1], body)); code(201)
            }
            rest == listOf("mail") && method == "GET" -> {
                val after = Regex("after=(\\d+)").find(query)?.groupValues?.get(1)?.toLong() ?: 0L
                val mine = l.mail.filter { it.second == me.dev && it.first > after }
                json(200, JSONObject().put("more", mine.size > 50).put("items", JSONArray(mine.take(50).map {
                    JSONObject().put("seq", it.first).put("b64", Base64.getEncoder().encodeToString(it.third)) })))
            }
            rest == listOf("status") && method == "GET" ->
                json(200, JSONObject().put("seen", JSONObject().also { s -> l.devices.values.forEach { s.put(it.dev, it.seen.toString()) } }))
            rest == listOf("live") && method == "POST" -> if (me !== phone) code(403) else json(201, live.make())
            rest.size >= 2 && rest[0] == "parcels" -> parcel(method, "$id/${rest[1]}", rest.getOrNull(2), body)
            else -> code(404)
        }
    }

    /** Sealed parcel pieces: PUT one (201), GET one, DELETE all of a parcel. */
    private fun parcel(method: String, key: String, piece: String?, body: ByteArray): MockResponse = when {
        method == "PUT" && piece != null -> { parcels["$key/$piece"] = body; code(201) }
        method == "GET" && piece != null -> parcels["$key/$piece"]?.let { MockResponse().setBody(Buffer().write(it)) } ?: code(404)
        method == "DELETE" -> { parcels.keys.removeIf { it.startsWith("$key/") }; code(200) }
        else -> code(405)
    }

    companion object {
        /** Runs the relay on its own until stopped; prints its URL and the trust store to use. */
        @JvmStatic fun main(args: Array<String>) {
            val r = RelayStub().start()
            println("relay ${r.url}")
            println("trust store ${System.getProperty("javax.net.ssl.trustStore")} (PKCS12, password relay-stub)")
            Thread.currentThread().join()
        }
    }
}
