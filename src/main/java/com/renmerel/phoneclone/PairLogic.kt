package com.renmerel.phoneclone

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Pairing rules: recognizing a code the user typed or scanned, checking the
 * peer's confirmation and hello, and small helpers for minting codes.
 */
object PairLogic {

    /**
     * 16 base32 characters carry 80 bits. Lower case, dashes and spaces are normalized away before
     * this is applied.
     */
    private val CODE = Regex("^[A-Z2-7]{16}$") // RFC 4648 base32 alphabet, no padding

    /**
     * Pull a 16-char base32 invite code out of a raw code ("BRCQ-3K4M-…",
     * lower case, spaces), the invite link `https://invite.example/join#<code>`,
     * or the deep link `phoneclonefamily://join/<code>`. null = no valid code in it.
     */
    fun inviteCode(uriOrCode: String?): String? {
        // A null input yields null, never an exception.
        val trimmed = uriOrCode?.trim() ?: return null
        val stripped = when {
            // Any casing of the invite link; the code is its fragment.
            trimmed.startsWith("https://invite.example/join", true) -> trimmed.substringAfter('#', "")
            // The deep link: the code is the path, cut off at a query or fragment.
            trimmed.startsWith("phoneclonefamily://join/", true) ->
                trimmed.substring("phoneclonefamily://join/".length).substringBefore('?').substringBefore('#')
            else -> trimmed
        }
        // Dashes and spaces are stripped after the prefix is cut, so links may carry the dashed
        // form too.
        val code = stripped
            .replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
        return if (CODE.matches(code)) code else null
    }

    /** Fingerprint of the accepted phrase, bound to the room. */
    fun phraseHash(roomHex: String, phrase: String): String =
        LinkCrypto.hex(LinkCrypto.sha256(
            "phone-clone pair v3 phrase|$roomHex|$phrase".toByteArray()))

    enum class Confirm { MATCH, WRONG_NUMBER, WORDS_NOT_CONFIRMED }
    /** Checks the peer's echoed number; an invitation must also quote
     *  `phraseOk` and the fingerprint of the accepted phrase. */
    fun confirm(payload: String?, expected: String, invite: Boolean,
                myPhraseHash: String): Confirm {
        // A null or malformed payload counts as a wrong number rather than throwing.
        val j = try { JSONObject(payload ?: "") } catch (_: Throwable) { return Confirm.WRONG_NUMBER }
        // An empty echo never matches, even against an empty expectation.
        val n = j.optString("n")
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte.
        if (n.isEmpty() || !MessageDigest.isEqual(n.toByteArray(), expected.toByteArray()))
            return Confirm.WRONG_NUMBER
        if (!invite) return Confirm.MATCH
        val quotedHash = j.optString("ph")
        // A missing "v" reads as 0, so older or unversioned peers always get WORDS_NOT_CONFIRMED
        // on an invitation.
        return if (j.optInt("v") >= 3 &&
            j.optBoolean("phraseOk") &&
            MessageDigest.isEqual(quotedHash.toByteArray(), myPhraseHash.toByteArray()))
            Confirm.MATCH else Confirm.WORDS_NOT_CONFIRMED
    }

    /**
     * Sanitize a device name that arrives from the other device at pairing:
     * control/format characters (bidi overrides, zero-widths) become spaces,
     * whitespace runs collapse, and the result is trimmed and clamped to [max].
     */
    fun clean(name: String?, max: Int = 60): String =
        (name ?: "").replace(Regex("\\p{C}"), " ")
            .replace(Regex("\\s+"), " ").trim().take(max)

    /** The floor a fresh destination starts at: codes are never saved,
     *  sending and call recordings both begin off. */
    fun floor(): JSONObject = JSONObject()
        .put("codes", "never-save").put("sending", "off").put("callRecordings", "off")

    /**
     * The relay's kind must agree with whether the invite is sealed. A sealed
     * invite is accepted as is; otherwise [expiresMs] (0 = no deadline) may lie
     * at most 15 minutes past [nowMs].
     */
    fun roomAgrees(relayKind: String?, sealedInvite: Boolean, expiresMs: Long, nowMs: Long): Boolean {
        // The relay must report "invite" exactly when the invite is sealed, either way round.
        if (sealedInvite != (relayKind == "invite")) return false
        if (sealedInvite) return true
        // 900_000 ms is 15 minutes. With now 1_000_000 and expiry 1_900_000 this passes; at
        // 1_900_001 it fails.
        return expiresMs <= 0 || expiresMs - nowMs <= 900_000L
    }

    // RFC 4648 base32 (unpadded).
    fun base32(b: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var bits = 0; var value = 0; val sb = StringBuilder()
        // Only the low bits matter: after the inner loop bits stays below 5, and indexes are
        // masked to 5 bits, so bits shifted out of the Int are never needed.
        for (byte in b) { value = (value shl 8) or (byte.toInt() and 0xFF); bits += 8
            while (bits >= 5) { bits -= 5; sb.append(alphabet[(value shr bits) and 31]) } }
        // Leftover bits are zero-padded on the right. One byte 0xFF gives 11111 → '7', then 111
        // padded to 11100 = 28 → '4', so "74".
        if (bits > 0) sb.append(alphabet[(value shl (5 - bits)) and 31])
        return sb.toString()
    }

    /** "BRCQ3K4M7P2SX" → "BRCQ-3K4M-7P2S-X" — the spelled-out invite code. */
    fun dashed(code: String): String = code.chunked(4).joinToString("-")

    /** Same as [inviteCode] for helper codes: a raw code or the helper link
     *  `https://invite.example/helper#<code>`. null = no valid code in it. */
    fun helperCode(uriOrCode: String?): String? {
        // A null input becomes empty and fails the code check.
        val trimmed = (uriOrCode ?: "").trim()
        val stripped = if (trimmed.startsWith("https://invite.example/helper", true))
            trimmed.substringAfter('#', "") else trimmed
        val code = stripped
            .replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
        return if (CODE.matches(code)) code else null
    }

    /** A v4 helper ownerHello for this room: well-formed linkId, dev and idPub,
     *  and the linkId must be the room's own. */
    fun ownerHelloOk(p: JSONObject, roomLink: String?): Boolean =
        p.optString("t") == "ownerHello" && p.optInt("v") == 4
            && p.optString("kind") == "helper"
            && Regex("^[0-9a-f]{32}$").matches(p.optString("linkId"))
            && p.optString("linkId") == roomLink
            && Regex("^[0-9a-f]{16}$").matches(p.optString("dev"))
            && Regex("^[0-9a-f]{128}$").matches(p.optString("idPub"))

    /**
     * Outcome of a pcHello. A non-invite hello is fine; an invite needs
     * invitations to be allowed, and only `family` and `business` invites are
     * accepted. A keepsake invite is refused.
     */
    enum class Hello { OK, NEEDS_FAMILY, KEEPSAKE_REFUSED, BAD }
    fun hello(p: JSONObject, invitationsAllowed: Boolean): Hello {
        val v = p.optInt("v")
        // Only versions 2 and 3 are accepted. A missing "v" reads as 0 and is BAD.
        if (p.optString("t") != "pcHello" || (v != 2 && v != 3)) return Hello.BAD
        if (p.optString("kind") != "invite") return Hello.OK
        return when {
            // This is checked before "whose", so with invitations off even a keepsake invite
            // reports NEEDS_FAMILY.
            !invitationsAllowed -> Hello.NEEDS_FAMILY
            p.optString("whose") == "family" -> Hello.OK
            p.optString("whose") == "business" -> Hello.OK
            p.optString("whose") == "keepsake" -> Hello.KEEPSAKE_REFUSED
            else -> Hello.BAD
        }
    }

    /** An invitation number stays hidden until the words have been confirmed. */
    fun canShowNumber(invite: Boolean, wordsOk: Boolean): Boolean = !invite || wordsOk
}
