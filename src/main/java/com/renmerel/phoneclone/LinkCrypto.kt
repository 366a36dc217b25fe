package com.renmerel.phoneclone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Hex and the two keyed hashes every sealed thing in the app is built on. */
object LinkCrypto {
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /** Throws on odd length or a non-hex character, so callers can treat a bad field as absent. */
    fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "odd hex" }
        return ByteArray(s.length / 2) { i -> s.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /** HKDF-SHA256 (RFC 5869) with an empty salt, one block: 32 bytes bound to [info]. */
    fun hkdf(key: ByteArray, info: String): ByteArray {
        val prk = hmac(ByteArray(32), key)
        return hmac(prk, info.toByteArray(Charsets.UTF_8) + byteArrayOf(1))
    }
}
