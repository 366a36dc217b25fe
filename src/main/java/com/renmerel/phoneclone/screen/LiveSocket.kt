/*
 * Opens one WebSocket to the relay per instance. Binary frames go to onBinary, and text other than
 * the keepalive reply goes to onText. The URL comes from the relay address with https swapped for
 * wss, and the ticket rides as a bearer header. Once the socket opens, a daemon timer sends a text
 * ping on a fixed period. The volatile done flag stops the pings and lets finish report the end to
 * onClosed at most once.
 */
package com.renmerel.phoneclone.screen

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One live WebSocket to the relay: text and binary messages.
 * Close decisions live in [LiveLogic], not here.
 */
class LiveSocket(
    relay: String,
    sid: String,
    ticket: String,
    private val onBinary: (ByteArray) -> Unit,
    private val onText: (String) -> Unit,
    private val onClosed: (LiveLogic.Closed) -> Unit,
    private val onOpen: () -> Unit = {},
) {
    private val ws: WebSocket
    @Volatile private var done = false
    private val timer = Timer("live-keepalive", true)

    init {
        val url = relay.trimEnd('/').replaceFirst("https://", "wss://") +
            "/v2/live/$sid/ws"
        require(url.startsWith("wss://"))
        ws = http.newWebSocket(
            Request.Builder().url(url)
                .header("Authorization", "Bearer $ticket")
                .header("User-Agent", "Phone-Clone-App/0.6.4")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Keepalive ping every KEEPALIVE_MS until the socket is done.
                    runCatching {
                        // The first ping waits a full period. runCatching guards schedule, which
                        // throws if close() has already cancelled the timer.
                        timer.schedule(object : TimerTask() {
                            override fun run() { if (!done) runCatching { ws.send("ping") } }
                        }, LiveLogic.KEEPALIVE_MS, LiveLogic.KEEPALIVE_MS) }
                    onOpen()
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                    onBinary(bytes.toByteArray())
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (text != "pong") onText(text) // "pong" is the keepalive reply
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Echoes the server's close code and reason so that the close handshake
                    // completes and onClosed follows.
                    runCatching { webSocket.close(code, reason) }
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    finish(LiveLogic.Closed(code, reason, false))
                // Failures carry code -1, the exception class plus at most 80 characters of its
                // message, and the HTTP status when the upgrade got a response. For example, a 403
                // status is one that LiveLogic counts as deliberate.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    finish(LiveLogic.Closed(-1, t.javaClass.simpleName + " " +
                        (t.message ?: "").take(80), true, response?.code ?: -1))
            })
    }

    fun send(b: ByteArray): Boolean = ws.send(b.toByteString())
    fun text(s: String): Boolean = ws.send(s)
    // Bytes accepted by send or text that are still waiting to be transmitted.
    fun queued(): Long = ws.queueSize()

    private fun finish(c: LiveLogic.Closed) {
        if (done) return
        done = true
        timer.cancel()
        onClosed(c)
    }

    // Sets done before closing with normal code 1000, so the close callback that follows is
    // dropped by finish and never reaches onClosed.
    fun close() {
        done = true
        timer.cancel()
        runCatching { ws.close(1000, "done") }
    }

    companion object {
        // No read timeout; a WebSocket ping every 30 s instead.
        private val http by lazy {
            // Built on first use and shared by every LiveSocket. The 15 s connect limit surfaces
            // through onFailure.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
        }
    }
}
