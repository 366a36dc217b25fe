/*
 * Receives H.264 configuration data and frames from the caller and queues them in arrival order.
 * It hands them to an asynchronous MediaCodec whose callbacks run on a dedicated HandlerThread and
 * render to the given Surface. configure must come first: it tears down any previous codec, starts
 * a new one and seeds the queue with the codec-config item. frame then appends frames, and every
 * free input index the codec reports drains the queue through feed. The pending queue, the free
 * indices, the codec reference and waitKey are shared between the caller's thread and the callback
 * thread, so they are only touched under lock.
 */
package com.renmerel.phoneclone.screen

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

/**
 * Hardware H.264 decoder that draws straight onto the viewer's Surface.
 *
 * After a (re)configure or a decoder error nothing but a keyframe is let
 * through: the frames before it are dropped and counted, and the sender is
 * asked for a fresh keyframe when needed.
 */
class ScreenDecoder(
    private val surface: Surface,
    private val onNeedKey: () -> Unit = {},
) {
    companion object {
        // Queued items allowed: over this everything but the codec config is
        // thrown away
        const val MAX_PENDING = 30
    }

    // Size passed to the last configure; it stays 0 until then and release does not reset it.
    var w = 0; private set
    var h = 0; private set

    // Frames that left the decoder on screen
    @Volatile var shown = 0
    // Counts frames discarded while waiting for a keyframe or when an overflowing queue is
    // emptied; codec-config items are never counted.
    @Volatile var dropped = 0

    private var codec: MediaCodec? = null
    private var thread: HandlerThread? = null
    private val lock = Any()
    // Input buffer indices the codec has handed over but feed has not yet filled; they belong to
    // the codec that reported them, so configure and release clear them.
    private val freeInputs = ArrayDeque<Int>()
    private val pending = ArrayDeque<Item>() // codec config + frames, in order
    private var waitKey = false // true = discard every frame until a keyframe

    // Calls release first, so the old codec and thread are gone before new ones are made.
    fun configure(width: Int, height: Int, csd: ByteArray) {
        release()
        synchronized(lock) {
            w = width; h = height
            val t = HandlerThread("screen-decoder").also { it.start() }
            thread = t
            val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            dec.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(mc: MediaCodec, index: Int) {
                    synchronized(lock) {
                        // A callback from a codec that was already replaced or released must not
                        // add its index to the new codec's free list.
                        if (mc !== codec) return
                        freeInputs.addLast(index)
                        feed()
                    }
                }
                override fun onOutputBufferAvailable(
                    mc: MediaCodec, index: Int, info: MediaCodec.BufferInfo,
                ) {
                    // Only non-empty buffers are rendered to the Surface; a failure here, for
                    // example a buffer no longer valid, is ignored.
                    runCatching { mc.releaseOutputBuffer(index, info.size > 0) }
                    if (info.size > 0) shown++
                }
                override fun onError(mc: MediaCodec, e: MediaCodec.CodecException) {
                    Log.w("PhoneClone", "help viewer: decoder error ${e.diagnosticInfo}")
                    // Queued frames may depend on pictures the decoder lost, so the queue is
                    // emptied and everything up to the next keyframe is dropped; onNeedKey runs
                    // after the lock is left.
                    synchronized(lock) { pending.clear(); waitKey = true }
                    onNeedKey()
                }
                override fun onOutputFormatChanged(mc: MediaCodec, format: MediaFormat) {}
            }, Handler(t.looper))
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            runCatching { fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1) } // low-latency decoding where supported
            dec.configure(fmt, surface, null, 0)
            codec = dec
            // Start from zero, and let nothing but a keyframe through: whatever
            // was queued before may no longer fit the new resolution
            pending.clear()
            freeInputs.clear()
            pending.addLast(Item(csd, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG))
            waitKey = true
            // Callbacks may start as soon as the codec does, but they block on lock until
            // configure returns, so they always see the seeded queue.
            dec.start()
        }
    }

    fun frame(data: ByteArray, ptsUs: Long, key: Boolean) {
        var askKey = false
        synchronized(lock) {
            if (codec == null) return
            // A delta frame after configure or an error cannot be decoded without its keyframe, so
            // it is only counted.
            if (waitKey && !key) { dropped++; return }
            if (key) waitKey = false
            // Example: the config item and 29 frames are queued (size 30) and a delta frame
            // arrives. The 29 frames are counted, the config item stays, and the new frame is
            // dropped as well (30 in all). A keyframe is then requested. A keyframe arriving
            // instead would be queued right after the config.
            if (pending.size >= MAX_PENDING) {
                // We are falling behind: what is left can stall decoding. Drop
                // the queue, keep the stream configuration, and let the next
                // keyframe be enough to catch up
                dropped += pending.count { it.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG }
                val config = pending.filter { it.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG }
                pending.clear()
                pending.addAll(config)
                if (!key) { waitKey = true; dropped++; askKey = true }
            }
            // After an overflow on a delta frame, waitKey is true again, so that frame is not
            // queued.
            if (!waitKey) pending.addLast(Item(data, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0))
            feed()
        }
        // Ask for a keyframe outside the lock
        if (askKey) onNeedKey()
    }

    // Must be called with lock held; pairs queued items with free indices in FIFO order until
    // either runs out.
    private fun feed() {
        val dec = codec ?: return
        while (pending.isNotEmpty() && freeInputs.isNotEmpty()) {
            // A picture that can't be queued is logged and skipped; its input buffer stays free.
            val item = pending.removeFirst()
            val index = freeInputs.removeFirst()
            runCatching {
                val buf = dec.getInputBuffer(index)!!
                buf.clear(); buf.put(item.data)
                dec.queueInputBuffer(index, 0, item.data.size, item.pts, item.flags)
            }.onFailure { freeInputs.addFirst(index); Log.w("PhoneClone", "help viewer: picture not taken ${it.javaClass.simpleName}") }
        }
    }

    // Detaches codec and thread under the lock, so callbacks from the old codec no longer match
    // and stop feeding. stop and release then run after the lock is dropped.
    fun release() {
        val (dec, t) = synchronized(lock) {
            val old = codec to thread
            codec = null; thread = null
            pending.clear(); freeInputs.clear()
            old
        }
        runCatching { dec?.stop() }
        runCatching { dec?.release() }
        t?.quitSafely()
    }

    // One queued input: payload bytes, presentation time in microseconds and MediaCodec buffer
    // flags (codec-config, keyframe or 0).
    private class Item(val data: ByteArray, val pts: Long, val flags: Int)
}
