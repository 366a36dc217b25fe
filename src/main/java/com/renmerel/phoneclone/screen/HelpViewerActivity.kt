/*
 * Displays another phone's screen during a help call and, once that phone grants control, sends
 * taps, Back, Home and typed text back to it. A single-use offer read from LinkStore supplies the
 * key, session id, relay address and ticket. These build LiveFrames, which seals outgoing frames
 * and opens incoming ones, and LiveSocket, which carries the frames to and from the relay. The
 * socket is opened only after the surface exists and a ScreenDecoder is attached to it; kind 2
 * frames then configure the decoder and kind 1 frames feed it pictures. When the socket closes,
 * LiveLogic decides between a delayed reconnect and ending, and stop and onDestroy share the same
 * teardown.
 */
package com.renmerel.phoneclone.screen

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.renmerel.phoneclone.LinkCrypto
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.R
import java.nio.ByteBuffer
import org.json.JSONObject

// Shows the other phone's screen, and sends taps and keys while control is on.
class HelpViewerActivity : Activity() {

    /**
     * UI updates from socket callbacks and delayed reconnects are posted here, so
     * removeCallbacksAndMessages in stop and onDestroy cancels any that are still pending.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the stored offer is missing or is not valid JSON, and setup then halts at the
     * expiry check.
     */
    private var offer: JSONObject? = null
    private var frames: LiveFrames? = null
    private var socket: LiveSocket? = null
    private var decoder: ScreenDecoder? = null
    private var surface: SurfaceView? = null
    private lateinit var status: TextView
    /**
     * Once true, socketClosed ignores further closes and a pending reconnect skips connect.
     */
    private var ended = false
    /**
     * Running count of kind 1 frames, reported in the throttled log line.
     */
    private var gotFrames = 0
    private var statAt = 0L
    // Reconnect state.  The frames keep the key, so a fresh socket carries on.
    private var tries = 0
    private var endNote = false   // the relay said the call ended
    // Set by the sending side.
    @Volatile private var control = false
    /**
     * Hidden until a "control" message arrives with on set to true.
     */
    private lateinit var controls: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LinkStore.get(this)
        val offerStr = store.get("helpOffer")
        offer = offerStr?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Removed right after reading, so a later launch cannot reuse the same offer.
        store.remove("helpOffer")   // one use

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF000000.toInt()) }
        status = TextView(this).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 15f; setPadding(24, 24, 24, 12) }
        root.addView(status)
        val surfaceFrame = FrameLayout(this)
        surface = SurfaceView(this)
        surfaceFrame.addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // A height of 0 with weight 1 lets the surface fill whatever space the status line,
        // controls and stop button leave.
        root.addView(surfaceFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // How a tap behaves, and the keys
        var tapMode = false
        val modeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // tapMode is a local captured by this button and by the touch listener; it starts false,
        // so taps only point until it is toggled.
        val mode = Button(this).apply {
            text = getString(R.string.control_mode_point)
            setOnClickListener {
                tapMode = !tapMode
                text = getString(if (tapMode) R.string.control_mode_tap else R.string.control_mode_point)
            }
        }
        modeRow.addView(mode)
        modeRow.addView(Button(this).apply { text = getString(R.string.control_back); setOnClickListener { send(4, JSONObject().put("t", "back").toString().toByteArray()) } })
        modeRow.addView(Button(this).apply { text = getString(R.string.control_home); setOnClickListener { send(4, JSONObject().put("t", "home").toString().toByteArray()) } })
        controls.addView(modeRow)
        val typeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val typeBox = EditText(this).apply {
            hint = getString(R.string.control_type_hint)
            setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF888888.toInt())
        }
        typeRow.addView(typeBox, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        typeRow.addView(Button(this).apply {
            text = getString(R.string.control_type_send)
            setOnClickListener {
                // Sends at most 200 characters; an empty box sends nothing, and the box is cleared
                // only after a send.
                val t = typeBox.text.toString().take(200)
                if (t.isNotEmpty()) { send(4, JSONObject().put("t", "type").put("text", t).toString().toByteArray()); typeBox.setText("") }
            }
        })
        controls.addView(typeRow)
        root.addView(controls)
        val stopButton = Button(this).apply { text = getString(R.string.help_stop); setOnClickListener { stop() } }
        root.addView(stopButton)
        setContentView(root)

        val o = offer
        // optLong gives 0 when exp is missing, so such an offer counts as expired; an expired
        // offer leaves only a message, with no frames or socket created.
        if (o == null || o.optLong("exp") < System.currentTimeMillis()) { status.text = getString(R.string.help_offer_gone); return }
        status.text = getString(R.string.help_connecting)
        val key = LinkCrypto.unhex(o.getString("sk"))
        val sid = LinkCrypto.unhex(o.getString("sid"))
        frames = LiveFrames(key, sid, false)
        // Zeroes the decoded key bytes once LiveFrames has been built from them.
        key.fill(0)

        surface!!.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {
                // The decoder's callback asks the sender for a key picture, and runCatching keeps
                // a failed send from throwing back into the decoder.
                decoder = ScreenDecoder(h.surface) {
                    runCatching { send(4, JSONObject().put("t", "needKey").toString().toByteArray()) }
                }
                connect()
                // Greet the sender and ask for a key picture once the link has had time to open
                main.postDelayed({ send(4, JSONObject().put("t", "hello").toString().toByteArray()); send(4, JSONObject().put("t", "needKey").toString().toByteArray()) }, 1500L)
            }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
            // Frees the decoder tied to this surface when the surface goes away.
            override fun surfaceDestroyed(h: SurfaceHolder) { decoder?.release() }
        })
        // A tap goes through as a tap while control is on and tap mode is set.
        surface!!.setOnTouchListener { v, ev ->
            if (ev.action == MotionEvent.ACTION_UP) {
                val d = decoder
                // Touches are ignored until the decoder reports a positive width.
                if (d != null && d.w > 0) {
                    if (control && tapMode) {
                        // Coordinates are fractions of the view, so x 540 on a 1080-wide view
                        // becomes 0.5; a release outside the view is clamped to 0 or 1.
                        val body = JSONObject()
                            .put("t", "tap")
                            .put("x", (ev.x / v.width).toDouble().coerceIn(0.0, 1.0))
                            .put("y", (ev.y / v.height).toDouble().coerceIn(0.0, 1.0))
                            .toString().toByteArray()
                        send(4, body)
                    } else {
                        // Otherwise it only points: a ring at that spot.
                        val body = JSONObject()
                            .put("p", "ring")
                            .put("x", (ev.x / v.width).toDouble().coerceIn(0.0, 1.0))
                            .put("y", (ev.y / v.height).toDouble().coerceIn(0.0, 1.0))
                            .toString().toByteArray()
                        // A kind 3 pointer ring is sent whether or not control is on.
                        send(3, body)
                    }
                }
            }
            // Returning true consumes every event, so the listener keeps receiving the gesture
            // through to ACTION_UP.
            true
        }
    }

    // Open a link to the relay for this same call — used at the start and to
    // re-open after a drop.
    private fun connect() {
        val o = offer ?: return
        val old = socket
        // The callbacks, in order: binary data goes to incoming, text goes to note on the main
        // thread, a close goes to socketClosed on the main thread, and the fourth resets the retry
        // count.
        socket = LiveSocket(o.getString("relay"), o.getString("sid"), o.getString("ticket"),
            { b -> incoming(b) },
            { t -> main.post { note(t) } },
            { c ->
                Log.i("PhoneClone", "help viewer: socket closed $c")
                main.post { socketClosed(c) }
            },
            {
                // tries is above zero only after a reconnect, so the first connection relies on
                // the delayed hello and needKey instead.
                if (tries > 0) {
                    tries = 0
                    // Whatever we had may be long gone — ask for a picture now
                    main.post { send(4, JSONObject().put("t", "needKey").toString().toByteArray()) }
                }
            })
        // The old socket is closed only after the new one is stored, so sends switch to the new
        // link straight away.
        old?.let { runCatching { it.close() } }
    }

    private fun socketClosed(c: LiveLogic.Closed) {
        if (ended) return
        // Passes the attempt number that would come next; on a first drop tries is 0, so 1 is
        // asked about, and if approved the wait is backoffMs(1).
        if (LiveLogic.shouldRetry(tries + 1, c, endNote)) {
            tries++
            status.text = getString(R.string.help_reconnecting)
            main.postDelayed({ if (!ended) connect() }, LiveLogic.backoffMs(tries))
        } else {
            ended = true
            // deliberate chooses between the short "ended" text and the "lost" text.
            status.text = getString(if (LiveLogic.deliberate(c, endNote)) R.string.help_ended_short else R.string.help_lost)
        }
    }

    internal fun send(kind: Int, plain: ByteArray) {
        // Does nothing while frames or socket are null, for example when the offer was missing or
        // expired.
        val f = frames ?: return
        socket?.send(f.seal(kind, plain))
    }

    private fun incoming(b: ByteArray) {
        val f = frames ?: return
        // Any frame that open does not accept is dropped.
        val frame = f.open(b) ?: return
        val kind = frame.kind
        val plain = frame.plain
        when (kind) {
            2 -> {
                val bb = ByteBuffer.wrap(plain)
                // Reads a big-endian 16-bit value as unsigned, so a short of -1 becomes 65535.
                val w = bb.short.toInt() and 0xFFFF
                val h = bb.short.toInt() and 0xFFFF
                bb.get()   // one byte not used here
                // The remaining bytes are passed to configure as codec setup data.
                val csd = ByteArray(bb.remaining()); bb.get(csd)
                decoder?.configure(w, h, csd)
                main.post { status.text = getString(R.string.help_viewing) }
            }
            1 -> {
                val bb = ByteBuffer.wrap(plain)
                // A first byte of 1 marks a key picture; an 8-byte timestamp follows, and the rest
                // is picture data.
                val key = bb.get() == 1.toByte()
                val pts = bb.long
                val data = ByteArray(bb.remaining()); bb.get(data)
                decoder?.frame(data, pts, key)
                // Log what arrives and what is shown, at most every ten seconds
                gotFrames++
                val now = System.currentTimeMillis()
                // statAt starts at 0, so the first frame logs at once, and later logs come at
                // least ten seconds apart.
                if (now - statAt > 10_000) {
                    statAt = now
                    Log.i("PhoneClone", "help viewer: got ${gotFrames} pictures, shown ${decoder?.shown ?: -1}, not taken ${decoder?.dropped ?: -1}")
                }
            }
            4 -> {
                // A payload that is not valid JSON is ignored.
                val msg = runCatching { JSONObject(String(plain)) }.getOrNull() ?: return
                when (msg.optString("t")) {
                    "control" -> main.post {
                        // Written on the main thread; @Volatile keeps it visible to any other
                        // thread that reads it.
                        control = msg.optBoolean("on")
                        controls.visibility = if (control) View.VISIBLE else View.GONE
                        status.text = getString(if (control) R.string.control_on_viewer else R.string.help_viewing)
                    }
                    "refused" -> main.post {
                        // The truncated values appear only in the log; the status uses the full
                        // reason, and unknown reasons get the generic text.
                        val what = msg.optString("what").take(10)
                        val reason = msg.optString("reason").take(20)
                        Log.i("PhoneClone", "help viewer: refused $what $reason")
                        status.text = when (msg.optString("reason")) {
                            "paused" -> getString(R.string.control_refused_paused)
                            "password" -> getString(R.string.control_refused_password)
                            "locked" -> getString(R.string.control_refused_locked)
                            "band" -> getString(R.string.control_refused_band)
                            "no-addon" -> getString(R.string.help_refused)
                            "not-enabled" -> getString(R.string.help_refused)
                            else -> getString(R.string.control_refused_other)
                        }
                    }
                }
            }
        }
    }

    // The relay tells us how a call ended.
    private fun note(t: String) {
        // Runs on the main thread through main.post; text that is not JSON is ignored.
        val m = runCatching { JSONObject(t) }.getOrNull() ?: return
        when (m.optString("t")) {
            "ending" -> status.text = getString(R.string.help_ending)
            "ended" -> {
                // endNote tells shouldRetry and deliberate that the relay ended the call, and
                // ended stops the close that follows from scheduling a reconnect.
                endNote = true
                ended = true
                status.text = getString(if (LiveLogic.relayReasonKind(m.optString("reason")) == "too-much") R.string.help_too_much else R.string.help_ended_short)
                socket?.close()
            }
        }
    }

    private fun stop() {
        // Tells the other side to stop only while the call is still live, and a failed send does
        // not block the teardown.
        if (!ended) runCatching { socket?.text("{\"t\":\"stop\"}") }
        ended = true
        // Cancels pending reconnects, the delayed hello and queued status updates.
        main.removeCallbacksAndMessages(null)
        socket?.close(); decoder?.release(); frames?.wipe()
        finish()
    }

    override fun onDestroy() {
        // Repeats stop's teardown when the activity is destroyed some other way; ended is set so
        // any later socketClosed returns at once.
        if (!ended) runCatching { socket?.text("{\"t\":\"stop\"}") }
        ended = true
        main.removeCallbacksAndMessages(null)
        socket?.close(); decoder?.release(); frames?.wipe()
        super.onDestroy()
    }
}
