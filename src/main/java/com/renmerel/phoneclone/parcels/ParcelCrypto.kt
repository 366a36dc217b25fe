/*
 * Encrypts pieces of a parcel with AES-CBC and authenticates them with HMAC, each under its own
 * key derived from one 32-byte key. The tag from seal covers parcel id, piece index and piece
 * count, so open rejects a piece replayed at another position or in another parcel, returning null
 * on any failed check.
 */
package com.renmerel.phoneclone.parcels

import com.renmerel.phoneclone.LinkCrypto
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ParcelCrypto {
    private val rnd = SecureRandom()
    const val PIECE = 4 * 1024 * 1024
    fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    fun be32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    /**
     * Ceiling division: 4 MiB plus one byte gives 2, and a zero or negative size still counts as
     * one piece.
     */
    fun pieces(size: Long): Int = if (size <= 0) 1 else ((size + PIECE - 1) / PIECE).toInt()
    private fun encKey(k: ByteArray) = LinkCrypto.hkdf(k, "phone-clone parcel v1 enc")
    private fun macKey(k: ByteArray) = LinkCrypto.hkdf(k, "phone-clone parcel v1 mac")

    // Sealed layout: iv (16) || AES-CBC ciphertext || HMAC over pid, piece, pieces, iv and ciphertext (32)
    fun seal(key: ByteArray, pid: ByteArray, piece: Int, pieces: Int, plain: ByteArray, iv: ByteArray = random(16)): ByteArray {
        require(key.size == 32 && pid.size == 16 && iv.size == 16 && piece in 0 until pieces)
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(encKey(key), "AES"), IvParameterSpec(iv))
        val ct = c.doFinal(plain)
        val mac = LinkCrypto.hmac(macKey(key), pid + be32(piece) + be32(pieces) + iv + ct)
        return iv + ct + mac
    }

    fun open(key: ByteArray, pid: ByteArray, piece: Int, pieces: Int, sealed: ByteArray): ByteArray? {
        // The shortest valid input is 64 bytes: the IV, one padded block and the tag.
        if (key.size != 32 || pid.size != 16 || sealed.size < 16 + 16 + 32 || (sealed.size - 48) % 16 != 0) return null
        val iv = sealed.copyOfRange(0, 16); val ct = sealed.copyOfRange(16, sealed.size - 32); val tag = sealed.copyOfRange(sealed.size - 32, sealed.size)
        // The tag is checked before any decryption is attempted.
        if (!MessageDigest.isEqual(LinkCrypto.hmac(macKey(key), pid + be32(piece) + be32(pieces) + iv + ct), tag)) return null
        // A padding error becomes null instead of an exception.
        return runCatching { Cipher.getInstance("AES/CBC/PKCS5Padding").run { init(Cipher.DECRYPT_MODE, SecretKeySpec(encKey(key), "AES"), IvParameterSpec(iv)); doFinal(ct) } }.getOrNull()
    }
}
