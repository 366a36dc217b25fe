package com.renmerel.phoneclone

import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Hex, the hashes and the sealed envelope that every sealed thing in the app is built on. */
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

    /*
     * The sealed envelope, one per mailbox item:
     * version | kind | sender dev (8) | recipient dev (8) | recipient prekey id (8) | ephemeral key (64)
     * | counter (8) | format | nonce (12) | ciphertext length (4) | AES-GCM ciphertext | signature.
     * Kind 1 goes from the phone to a computer or helper, kind 2 to the phone. The sender's identity
     * signs the link id and everything before the signature; the key is ECDH(ephemeral, prekey)
     * through HKDF bound to the link, both devs and both identity keys.
     */
    private const val VERSION: Byte = 1
    private const val HEAD = 1 + 1 + 8 + 8 + 8 + 64 + 8 + 1 + 12
    private val rnd = SecureRandom()

    class Opened(val senderDevHex: String, val format: Int, val counter: Long, val text: String, val plain: ByteArray)
    class Result(val opened: Opened?, val reason: String)

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun prekeySigData(devBytes: ByteArray, id: Long, pub: ByteArray): ByteArray =
        "phone-clone prekey v1|".toByteArray() + devBytes + ByteBuffer.allocate(8).putLong(id).array() + pub

    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").run { init(ECGenParameterSpec("secp256r1")); getParameterSpec(ECParameterSpec::class.java) }
    }

    /** A raw X‖Y point as a public key. */
    fun publicKey(raw: ByteArray): PublicKey {
        require(raw.size == 64)
        val pt = ECPoint(java.math.BigInteger(1, raw.copyOfRange(0, 32)), java.math.BigInteger(1, raw.copyOfRange(32, 64)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(pt, p256))
    }

    fun verify(idPub: ByteArray, data: ByteArray, sig: ByteArray): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(publicKey(idPub)); update(data); verify(sig) }
    }.getOrDefault(false)

    private fun key(eph: PrivateKey, peer: PublicKey, link: ByteArray, from: ByteArray, to: ByteArray,
                    fromId: ByteArray, toId: ByteArray): ByteArray {
        val secret = KeyAgreement.getInstance("ECDH").run { init(eph); doPhase(peer, true); generateSecret() }
        return hkdf(secret, "phone-clone mail v1|" + hex(link) + "|" + hex(from) +
            "|" + hex(to) + "|" + hex(fromId) + "|" + hex(toId))
    }

    /** Seals [plain] from this device (Keys, or the identity [id]) to [toDev] under its prekey [prekeyPub] (raw X‖Y). */
    fun seal(kind: Byte, linkId: ByteArray, toDev: ByteArray, toIdPub: ByteArray, prekeyId: Long,
             prekeyPub: ByteArray, counter: Long, format: Int, plain: ByteArray, id: KeyPair? = null): ByteArray {
        val myIdPub = id?.let { Keys.raw(it.public as ECPublicKey) } ?: Keys.identityPub()
        val me = sha256(myIdPub).copyOf(8)
        val eph = Keys.newPair()
        val nonce = ByteArray(12).also { rnd.nextBytes(it) }
        val head = ByteBuffer.allocate(HEAD).put(VERSION).put(kind).put(me).put(toDev).putLong(prekeyId)
            .put(Keys.raw(eph.public as ECPublicKey)).putLong(counter).put(format.toByte()).put(nonce).array()
        val k = key(eph.private, publicKey(prekeyPub), linkId, me, toDev, myIdPub, toIdPub)
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce)); updateAAD(head); doFinal(plain)
        }
        val body = head + ByteBuffer.allocate(4).putInt(ct.size).array() + ct
        return body + (id?.let { Keys.sign(it.private, linkId + body) } ?: Keys.sign(linkId + body))
    }

    fun open(buf: ByteArray, kind: Byte, linkId: ByteArray, me: ByteArray, myIdPub: ByteArray,
             keys: Map<String, ByteArray>, findPrekey: (Long) -> PrivateKey?, lastCounter: (String) -> Long): Result {
        fun no(why: String) = Result(null, why)
        if (buf.size < HEAD + 4 + 16 || buf[0] != VERSION) return no("not an envelope")
        val b = ByteBuffer.wrap(buf)
        b.position(2)
        if (buf[1] != kind) return no("wrong kind")
        val from = ByteArray(8).also { b.get(it) }; val to = ByteArray(8).also { b.get(it) }
        val pid = b.long; val eph = ByteArray(64).also { b.get(it) }; val counter = b.long
        val format = b.get().toInt() and 0xFF; val nonce = ByteArray(12).also { b.get(it) }
        val len = b.int
        if (len < 16 || len > buf.size - HEAD - 4) return no("not an envelope")
        val ct = ByteArray(len).also { b.get(it) }
        val body = buf.copyOf(HEAD + 4 + len); val sig = buf.copyOfRange(HEAD + 4 + len, buf.size)
        if (!to.contentEquals(me)) return no("not for this device")
        val sender = hex(from)
        val idPub = keys[sender] ?: return no("unknown sender")
        if (!verify(idPub, linkId + body, sig)) return no("bad signature")
        if (counter <= lastCounter(sender)) return no("replayed counter")
        val pk = findPrekey(pid) ?: return no("unknown prekey")
        val plain = runCatching {
            val k = key(pk, publicKey(eph), linkId, from, to, idPub, myIdPub)
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce)); updateAAD(buf.copyOf(HEAD)); doFinal(ct)
            }
        }.getOrNull() ?: return no("tampered")
        return Result(Opened(sender, format, counter, plain.toString(Charsets.UTF_8), plain), "")
    }
}
