/*
 * Seals and opens the frames of one live session with AES-GCM, under a key derived from the link
 * key. Each frame is bound to the session id, its direction, its kind and its sequence. seal
 * numbers outgoing frames from one counter. open accepts only the other direction's frames, and
 * only with a sequence above the last one it accepted. Both are synchronized because both move
 * those counters.
 */
package com.renmerel.phoneclone.screen

import com.renmerel.phoneclone.LinkCrypto
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One help session's frames: direction | kind | sequence (8) | AES-GCM ciphertext, bound to the
 * session id. The phone ([sender]) seals direction 1, the viewer direction 0; each side opens only
 * the other's, and only with a sequence above the last it opened.
 */
class LiveFrames(key: ByteArray, private val sid: ByteArray, private val sender: Boolean) {
    class Frame(val kind: Int, val plain: ByteArray)

    private val k = LinkCrypto.hkdf(key, "phone-clone live v1")
    private var lastSealed = 0L
    private var lastOpened = 0L
    private val mine: Byte = if (sender) 1 else 0

    /**
     * The 12-byte nonce is the direction, three zero bytes, then the sequence. The two sides share
     * k, but their direction bytes differ, so they never build the same nonce while each counter
     * only rises.
     */
    private fun nonce(dir: Byte, seq: Long) = ByteBuffer.allocate(12).put(dir).put(ByteArray(3)).putLong(seq).array()
    private fun aad(dir: Byte, kind: Byte, seq: Long) = sid + byteArrayOf(dir, kind) + ByteBuffer.allocate(8).putLong(seq).array()

    @Synchronized fun seal(kind: Int, plain: ByteArray): ByteArray {
        val seq = ++lastSealed
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce(mine, seq)))
            updateAAD(aad(mine, kind.toByte(), seq)); doFinal(plain)
        }
        return ByteBuffer.allocate(10 + ct.size).put(mine).put(kind.toByte()).putLong(seq).put(ct).array()
    }

    @Synchronized fun open(b: ByteArray): Frame? {
        // 26 bytes is the 10-byte header plus the 16-byte GCM tag. A frame from this side's own
        // direction, or from an unknown direction, is refused.
        if (b.size < 10 + 16 || b[0] == mine || (b[0].toInt() != 0 && b[0].toInt() != 1)) return null
        val seq = ByteBuffer.wrap(b, 2, 8).long
        if (seq <= lastOpened) return null
        val plain = runCatching { Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce(b[0], seq)))
            updateAAD(aad(b[0], b[1], seq)); doFinal(b, 10, b.size - 10)
        } }.getOrNull() ?: return null
        // lastOpened moves only after the tag checks, so a forged high sequence cannot block later
        // frames.
        lastOpened = seq
        return Frame(b[1].toInt() and 0xFF, plain)
    }

    fun wipe() = k.fill(0)
}
