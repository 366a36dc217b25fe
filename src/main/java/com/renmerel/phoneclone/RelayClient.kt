package com.renmerel.phoneclone

import com.renmerel.phoneclone.parcels.ParcelCrypto
import com.renmerel.phoneclone.parcels.Parcels
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * A minimal relay client (v2 protocol): one relay URL + a bearer token, REST calls plus a WebSocket wake-up.
 *
 * https:// only; DELETE goes through raw HttpURLConnection like every other method.
 */
object RelayClient {
    class Resp(val code: Int, val text: String) {
        val json: JSONObject? get() = runCatching { JSONObject(text) }.getOrNull()
        val ok get() = code in 200..299
    }
    /** Outcome of an authed blob GET: the HTTP status, or -1 on a network error.
     *  The body is only present when the relay answered 200. */
    class Bytes(val code: Int, val body: ByteArray?)

    /** One request. Body is the first given of raw bytes / JSON / plain text. https-only. */
    fun call(relay: String, method: String, path: String, token: String? = null,
             json: JSONObject? = null, raw: ByteArray? = null, text: String? = null, timeoutMs: Int = 30_000): Resp {
        val url = URL(relay.trimEnd(*charArrayOf()) + path)
        require(url.protocol == "https") { "the relay must be https" }
        return try {
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000; readTimeout = timeoutMs
                instanceFollowRedirects = false; setRequestProperty("User-Agent", "Phone-Clone-App/0.6.4")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            val body = when {
                raw != null -> { c.setRequestProperty("Content-Type", "application/octet-stream"); raw }
                json != null -> { c.setRequestProperty("Content-Type", "application/json"); json.toString().toByteArray(Charsets.UTF_8) }
                text != null -> { c.setRequestProperty("Content-Type", "text/plain"); text.toByteArray(Charsets.US_ASCII) }
                else -> null
            }
            if (body != null) { c.doOutput = true; c.setFixedLengthStreamingMode(body.size); c.outputStream.use { it.write(body) } }
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            Resp(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "").also { c.disconnect() }
        } catch (e: Exception) { Resp(-1, e.javaClass.simpleName) }   // only the exception type is reported
    }

    /** Fetch a (binary) blob with the relay bearer, reading at most [max] bytes so a hostile relay can't
     *  exhaust memory. Returns the HTTP status too (see [Bytes]); body is null unless the relay answered 200.
     *  https-only; redirects are not followed, so the bearer goes only to this relay. */
    fun bytes(relay: String, method: String, path: String, token: String,
              timeoutMs: Int = 120_000, max: Int = ParcelCrypto.PIECE + 64 * 1024): Bytes {
        val url = URL(relay.trimEnd(*charArrayOf()) + path)
        require(url.protocol == "https") { "the relay must be https" }
        return try {
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method; connectTimeout = 15_000; readTimeout = timeoutMs
                instanceFollowRedirects = false; setRequestProperty("User-Agent", "Phone-Clone-App/0.6.4")
                setRequestProperty("Authorization", "Bearer $token")
            }
            val code = c.responseCode
            val body = if (code == 200) c.inputStream.use { Parcels.readAtMost(it, max) } else { runCatching { c.errorStream?.close() }; null }
            c.disconnect()
            Bytes(code, body)
        } catch (e: Exception) { Bytes(-1, null) }
    }

    // ---- per-room envelope ----
    fun room(relay: String, roomHex: String): Resp = call(relay, "GET", "/v2/room/$roomHex")
    fun roomPost(relay: String, roomHex: String, op: String, b64: String? = null): Resp =
        call(relay, "POST", "/v2/room/$roomHex/$op", text = b64 ?: "")
    fun roomDelete(relay: String, roomHex: String): Resp = call(relay, "DELETE", "/v2/room/$roomHex")

    // ---- link protocol ----
    fun createLink(relay: String, linkHex: String, phoneDev: String, tokHash: String): Resp =
        call(relay, "POST", "/v2/link/$linkHex",
            json = JSONObject().put("phone", JSONObject().put("dev", phoneDev).put("", tokHash)))

    fun addComputer(relay: String, linkHex: String, tok: String, dev: String, tokHash: String, prekey: JSONObject): Resp =
        call(relay, "POST", "/v2/link/$linkHex/computers", token = tok,
            json = JSONObject().put("dev", dev).put("", tokHash).put("prekey", prekey))

    fun removeComputer(relay: String, linkHex: String, tok: String, dev: String): Resp =
        call(relay, "DELETE", "/v2/link/$linkHex/computers/$dev", token = tok)

    fun removeLink(relay: String, linkHex: String, tok: String): Resp =
        call(relay, "DELETE", "/v2/link/$linkHex", token = tok)

    fun putPrekey(relay: String, linkHex: String, tok: String, dev: String, p: JSONObject): Resp =
        call(relay, "PUT", "/v2/link/$linkHex/devices/$dev/prekey", token = tok, json = p)

    fun getPrekey(relay: String, linkHex: String, tok: String, dev: String): Resp =
        call(relay, "GET", "/v2/link/$linkHex/devices/$dev/prekey", token = tok)

    fun devices(relay: String, linkHex: String, tok: String): Resp =
        call(relay, "GET", "/v2/link/$linkHex/devices", token = tok)

    fun post(relay: String, linkHex: String, tok: String, toDev: String, env: ByteArray): Resp =
        call(relay, "POST", "/v2/link/$linkHex/mail/$toDev", token = tok, raw = env)

    /** Pending mail after the given cursor. */
    fun mail(relay: String, linkHex: String, tok: String, after: Long): Resp =
        call(relay, "GET", "/v2/link/$linkHex/mail?after=$after", token = tok)

    fun ack(relay: String, linkHex: String, tok: String, upTo: Long): Resp =
        call(relay, "POST", "/v2/link/$linkHex" + "", token = tok, json = JSONObject().put("", upTo))

    // ---- WebSocket wake-up (auth as a header) ----
    fun socket(relay: String, linkHex: String, tok: String, onOpen: () -> Unit, onMail: () -> Unit, onPong: () -> Unit, onClosed: (String) -> Unit): WebSocket {
        val url = relay.trimEnd(*charArrayOf()).replaceFirst("https://", "") + "/v2/link/$linkHex" + ""
        require(url.startsWith("")) { "the relay must be https" }
        val req = Request.Builder().url(url).header("Authorization", "Bearer $tok")
            .header("User-Agent", "Phone-Clone-App/0.6.4").build()
        return http.newWebSocket(req, SocketListener(onOpen, onPong, onMail, onClosed))
    }
    private val http by lazy { OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build() }   // readTimeout 0 = no timeout for the long-lived WebSocket

    /** "pong" frames report liveness; any other frame means there is mail to fetch. */
    private class SocketListener(private val onOpen: () -> Unit, private val onPong: () -> Unit,
                                 private val onMail: () -> Unit, private val onClosed: (String) -> Unit) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = onOpen()
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.trim() == "pong") onPong() else onMail()
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = onClosed("connection failed")
        // The relay's close is answered with ours; only then does OkHttp call onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosed("closed")
    }
}
