// Part of the stand-in relay (stubs/relay), not the app: live help sessions, written from LiveSocket,
// LiveLogic and the help session's callers. A session made with the link's token has an id and one
// ticket per side (owner, helper); `/v2/live/<sid>/ws` joins the two tickets' sockets and passes
// frames between them. It ends on {"t":"stop"}, its time, the owner's byte cap or a side leaving:
// both sides get {"t":"ended","reason":…} and a close with that reason.
package com.renmerel.phoneclone

import com.renmerel.phoneclone.parcels.ParcelCrypto
import com.renmerel.phoneclone.screen.LiveLogic
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.json.JSONObject

class LiveRelay {
    class Session(val sid: String, val tickets: List<String>, val ends: Long) {
        val socks = arrayOfNulls<WebSocket>(2)   // owner, helper
        var ended: String? = null
        var minute = 0L; var bytes = 0L
    }

    val sessions = ConcurrentHashMap<String, Session>()
    /** How long a session lasts, the owner's bytes a minute, and how long a dropped side has to come back. */
    var timeMs = 30 * 60_000L; var capBytes = LiveLogic.RELAY_OWNER_CAP.toLong(); var graceMs = 30_000L

    private fun randomHex() = LinkCrypto.hex(ParcelCrypto.random(16))
    private fun later(ms: Long, f: () -> Unit) = timer.schedule(object : TimerTask() { override fun run() = f() }, maxOf(0L, ms))
    private fun code(c: Int) = MockResponse().setResponseCode(c)

    /** A new session for the link whose token made the call. */
    fun make(): JSONObject {
        val s = Session(randomHex(), listOf(randomHex(), randomHex()), System.currentTimeMillis() + timeMs)
        sessions[s.sid] = s
        later(timeMs - 60_000L) { synchronized(s) { if (s.ended == null) s.socks.forEach { it?.send("{\"t\":\"ending\"}") } } }
        later(timeMs) { end(s, "time") }
        return JSONObject().put("sid", s.sid).put("owner", s.tickets[0]).put("helper", s.tickets[1]).put("exp", s.ends)
    }

    /** The WebSocket upgrade for one side, named by its ticket. */
    fun socket(sid: String, auth: String?): MockResponse {
        val s = sessions[sid] ?: return code(404)
        val side = s.tickets.indexOf(auth?.removePrefix("Bearer "))
        if (side < 0) return code(401)
        if (s.ended != null) return code(410)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(s) { s.socks[side]?.close(1000, "replaced"); s.socks[side] = webSocket }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text == "ping") webSocket.send("pong")
                else if (runCatching { JSONObject(text).optString("t") }.getOrNull() == "stop") end(s, "stop")
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                synchronized(s) {
                    if (side == 0) {
                        val now = System.currentTimeMillis()
                        if (now - s.minute >= 60_000L) { s.minute = now; s.bytes = 0 }
                        s.bytes += bytes.size
                        if (s.bytes > capBytes) return end(s, "bytes")
                    }
                    // A side that is not there misses what was sent meanwhile.
                    s.socks[1 - side]?.send(bytes)
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null); left(s, side, webSocket, 0L)
            }
            // A drop, unlike a close, may come back with the same ticket.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(s, side, webSocket, graceMs)
        })
    }

    /** Drops one side's socket as a relay restart would: a close that ends nothing, so that side may come back. */
    fun drop(sid: String, side: Int) {
        val s = sessions[sid] ?: return
        val ws = s.socks[side] ?: return
        left(s, side, ws, graceMs); ws.close(1001, "restart")
    }

    private fun left(s: Session, side: Int, ws: WebSocket, wait: Long) {
        synchronized(s) { if (s.socks[side] !== ws) return; s.socks[side] = null }
        later(wait) { if (s.socks[side] == null) end(s, "gone") }
    }

    fun end(s: Session, reason: String) {
        synchronized(s) {
            if (s.ended != null) return
            s.ended = reason
            for (w in s.socks) w?.run { send(JSONObject().put("t", "ended").put("reason", reason).toString()); close(1000, reason) }
        }
    }

    companion object { private val timer = Timer("live-relay", true) }
}
