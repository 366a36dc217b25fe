package com.renmerel.phoneclone.screen

/**
 * The connection decisions that the network code must not get wrong and that
 * can be read without a socket: how a closed WebSocket classifies as deliberate,
 * how long to wait before the next attempt, and what the relay's reason strings
 * mean, kept in one place.
 */
object LiveLogic {
    const val MAX_TRIES = 8
    const val KEEPALIVE_MS = 25_000L
    const val VIDEO_BPS = 500_000
    const val FPS = 12

    /** Bytes of sealing overhead per frame. */
    const val SEAL_OVERHEAD = 36

    /** The relay's owner byte cap: 6 MiB. */
    const val RELAY_OWNER_CAP = 6 * 1_048_576

    /**
     * How many bytes we may send per minute: 3.75e6 is one minute of
     * VIDEO_BPS in bytes, scaled by [overshoot]; 25 920 is SEAL_OVERHEAD on
     * each of FPS * 60 frames; each key adds [keyBytes].
     */
    fun bytesPerMinute(overshoot: Double, keys: Int, keyBytes: Int): Long =
        (overshoot * 3.75e6).toLong() + 25_920L + keys.toLong() * keyBytes

    /** Relay close reasons that are decisions rather than faults. */
    val RELAY_ENDS = setOf("time", "stop", "bytes", "gone", "removed", "replaced")

    /**
     * failed is true for transport failures, where code is -1 and http holds the handshake status,
     * or -1 if there was none.
     */
    class Closed(val code: Int, val reason: String, val failed: Boolean, val http: Int = -1) {
        override fun toString() = if (failed)
            "failed $http $reason" else "closed $code $reason"
    }

    /**
     * A close counts as deliberate when the end note was seen, the handshake got 401, 403, 404 or
     * 410, or a clean close carried a relay end reason or code 1008 (policy violation). Deliberate
     * closes are never retried.
     */
    fun deliberate(c: Closed, endNoteSeen: Boolean): Boolean {
        if (endNoteSeen) return true
        if (c.http in setOf(401, 403, 404, 410)) return true
        if (!c.failed && c.reason in RELAY_ENDS) return true
        if (!c.failed && c.code == 1008) return true
        return false
    }

    /** 500 ms, doubling to an 8 s ceiling. */
    fun backoffMs(attempt: Int): Long =
        (500L shl (attempt - 1).coerceIn(0, 4)).coerceAtMost(8_000L)

    /**
     * Attempts 1 through MAX_TRIES retry unless deliberate. With backoffMs the waits are 500,
     * 1000, 2000, 4000, then 8000 ms from attempt 5 on.
     */
    fun shouldRetry(attempt: Int, c: Closed, endNoteSeen: Boolean): Boolean =
        attempt <= MAX_TRIES && !deliberate(c, endNoteSeen)

    /**
     * Map the relay's close reason string to what the screen should say.
     * Returns null for any other reason.
     */
    fun relayReasonKind(reason: String): String? = when (reason) {
        "bytes" -> "too-much"
        "gone" -> "lost"
        else -> null
    }
}
