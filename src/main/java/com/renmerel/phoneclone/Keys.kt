package com.renmerel.phoneclone

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * This device's identity: one P-256 signing pair, kept with the store and loaded when the store is
 * first opened, so [devId] and [identityPub] need no context.
 */
object Keys {
    @Volatile private var pair: KeyPair? = null

    /** Called by LinkStore when it opens: reads the stored pair, or makes and stores one. */
    fun load(store: LinkStore) {
        val priv = store.get("idPriv"); val pub = store.get("idPub")
        pair = if (priv != null && pub != null) {
            val kf = KeyFactory.getInstance("EC")
            KeyPair(kf.generatePublic(X509EncodedKeySpec(LinkCrypto.unhex(pub))),
                kf.generatePrivate(PKCS8EncodedKeySpec(LinkCrypto.unhex(priv))))
        } else newPair().also {
            store.put("idPriv", LinkCrypto.hex(it.private.encoded)); store.put("idPub", LinkCrypto.hex(it.public.encoded))
        }
    }

    fun newPair(): KeyPair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }

    private fun current() = checkNotNull(pair) { "the store is not open" }

    /** 64 raw bytes, X then Y. */
    fun identityPub(): ByteArray = raw(current().public as ECPublicKey)

    /** 8 bytes derived from the identity key. */
    fun devId(): ByteArray = LinkCrypto.sha256(identityPub()).copyOf(8)

    fun sign(data: ByteArray): ByteArray = sign(current().private, data)

    fun sign(key: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(key); update(data); sign() }

    /** A P-256 public key as X‖Y, 32 bytes each. */
    fun raw(k: ECPublicKey): ByteArray {
        fun fixed(v: java.math.BigInteger) = v.toByteArray().let { b -> ByteArray(32).also { b.copyInto(it, 32 - minOf(32, b.size), maxOf(0, b.size - 32)) } }
        return fixed(k.w.affineX) + fixed(k.w.affineY)
    }
}
