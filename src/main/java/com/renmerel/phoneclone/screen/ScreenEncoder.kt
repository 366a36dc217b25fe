/*
 * Scales the screen size down, builds an H.264 encoder with surface input, and mirrors the
 * MediaProjection onto that surface through a VirtualDisplay. start must be called before anything
 * else. It launches a separate thread that loops in drain, copies each output buffer and passes
 * codec-config data to onConfig and frames to onFrame, both on that thread. keyFrame may be called
 * from any thread to ask the encoder for a sync frame. stop ends the drain loop through running,
 * waits for it, and releases the display, its surface and the codec.
 */
package com.renmerel.phoneclone.screen

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Bundle
import android.view.Surface
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Turns the projected screen into an H.264 stream using Android's own
 * encoder. We never see the pixels individually: a VirtualDisplay sends them
 * to the encoder's input surface and that's that.
 */
class ScreenEncoder(
    private val projection: MediaProjection,
    screenW: Int,
    screenH: Int,
    private val dpi: Int,
    private val onConfig: (w: Int, h: Int, csd: ByteArray) -> Unit,
    private val onFrame: (keyframe: Boolean, ptsUs: Long, data: ByteArray) -> Unit,
) {
    // Long side capped at 720, never scaled up
    val w: Int
    /**
     * Example: a 1440 x 2880 screen gives scale 0.25, so w = 360 and h = 720; a 601 x 400 screen
     * keeps s at 1.0 and becomes 600 x 400.
     */
    val h: Int
    init {
        val scale = 720.0 / max(screenW, screenH)
        val s = min(1.0, scale)
        w = (screenW * s).toInt() / 2 * 2 // even sizes, as the encoder needs
        h = (screenH * s).toInt() / 2 * 2
    }

    private var codec: MediaCodec? = null
    private var display: VirtualDisplay? = null
    private var surface: Surface? = null
    private var drainer: Thread? = null
    @Volatile private var running = false
    /**
     * Most recent codec-config bytes seen by drain; null until the encoder emits them.
     */
    @Volatile var lastConfig: ByteArray? = null

    @Throws(IOException::class)
    fun start() {
        // Constant bitrate when the device allows it, otherwise the default mode
        val codec = runCatching { make(cbr = true) }.getOrElse {
            runCatching { this.codec?.release() }
            make(cbr = false)
        }

        // The input surface is created after configure and before start, the order MediaCodec
        // requires.
        val surface = codec.createInputSurface().also { this.surface = it }
        codec.start()
        this.codec = codec

        // The virtual display is sized w x h, so the system scales the screen down to the
        // encoder's resolution.
        display = projection.createVirtualDisplay(
            "phone-clone-help", w, h, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface, null, null,
        )
        running = true
        // drain gets the local codec rather than reading the field, so stop clearing the field
        // does not affect the loop, which ends through running.
        drainer = Thread({ drain(codec) }, "help-encoder").also { it.start() }
    }

    @Throws(IOException::class)
    private fun make(cbr: Boolean): MediaCodec {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            // Modest bitrate
            setInteger(MediaFormat.KEY_BIT_RATE, LiveLogic.VIDEO_BPS)
            // At 12 fps with a 4-second interval, a keyframe comes about every 48 frames unless
            // keyFrame asks sooner.
            setInteger(MediaFormat.KEY_FRAME_RATE, LiveLogic.FPS)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4)
            if (cbr) setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
            // Repeat the last frame when the screen hasn't changed for 100 ms
            setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // When configure fails, the codec is released before rethrowing, so a failed attempt holds
        // no encoder.
        try { codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) }
        catch (e: Exception) { runCatching { codec.release() }; throw e }
        return codec
    }

    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            // Waits up to 100 ms per call. An exception counts as no output, and negative results
            // are skipped, so running is checked again regularly.
            val index = runCatching { c.dequeueOutputBuffer(info, 100_000) }
                .getOrDefault(MediaCodec.INFO_TRY_AGAIN_LATER)
            if (index < 0) continue
            val buf = c.getOutputBuffer(index)
            if (buf != null && info.size > 0) {
                val data = ByteArray(info.size)
                // Copies the output because the buffer goes back to the codec on
                // releaseOutputBuffer; reading starts at info.offset for info.size bytes.
                buf.position(info.offset); buf.get(data)
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    lastConfig = data
                    onConfig(w, h, data)
                } else {
                    onFrame(info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0, info.presentationTimeUs, data)
                }
            }
            // Every dequeued buffer is returned, including empty ones, without rendering, since
            // the encoder has no output surface.
            runCatching { c.releaseOutputBuffer(index, false) }
        }
    }

    @Volatile private var lastKeyAt = 0L
    /** Asks the encoder for a keyframe, at most once a second */
    fun keyFrame() {
        val now = System.currentTimeMillis()
        // Example: a call at time t goes through, a call at t+400 ms is ignored, and a call at
        // t+1000 ms goes through; lastKeyAt starting at 0 lets the first call pass.
        if (now - lastKeyAt < 1_000) return
        lastKeyAt = now
        runCatching {
            codec?.setParameters(Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            })
        }
    }

    /**
     * Clearing running first lets drain leave its loop within one dequeue timeout, and stop waits
     * for it, so no buffer is read from a released codec; the display is released before the
     * codec so nothing keeps drawing into the encoder's surface.
     */
    fun stop() {
        running = false
        runCatching { drainer?.join() }
        drainer = null
        runCatching { display?.release() }
        display = null
        runCatching { surface?.release() }
        surface = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
    }
}
