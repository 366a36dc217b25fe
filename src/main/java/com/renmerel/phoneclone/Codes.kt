package com.renmerel.phoneclone

import java.util.Locale

/**
 * Sign-in codes: a short run of digits (or of letters and digits) in a message that reads as a
 * code message. Sending refuses them, notifications and copied texts cover them.
 */
object Codes {
    private val WORDS = Regex("(?i)\\b(code|codes|otp|passcode|password|pin|verif\\w*|sign[- ]?in|log[- ]?in|2fa|one[- ]time|security|authenti\\w*|confirm\\w*)\\b")
    // Digits of 4 to 8, also written in two groups ("123 456", "123-456"), or 6 to 8 letters and
    // digits with at least one digit. A dash after a letter may come before it ("G-123456"); one
    // after a digit may not, so parts of dashed numbers are no codes.
    private val TOKEN = Regex("(?<!\\w|\\d-)(\\d{3,4}[ -]\\d{3,4}|\\d{4,8}|(?=[A-Za-z]*\\d)(?=\\d*[A-Za-z])[A-Za-z0-9]{6,8})(?![\\w-])")

    fun tokens(text: String): List<String> =
        TOKEN.findAll(text).map { it.value.replace(" ", "").replace("-", "").uppercase(Locale.ROOT) }.distinct().toList()

    /** A stranger's (or unknown sender's) message that speaks of a code and carries one. */
    fun isCodeMessage(address: String?, body: String, stranger: Boolean): Boolean {
        if (tokens(body).isEmpty() || !WORDS.containsMatchIn(body)) return false
        // Short codes (up to six digits) are how services send codes, contact or not.
        val short = address != null && address.filter { it.isDigit() }.length in 3..6
        return stranger || short
    }

    private fun squash(text: String) = text.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)

    /** Whether [text] holds one of [codes] as a token, separators allowed inside it. */
    fun textHasCode(text: String, codes: List<String>): Boolean {
        val have = tokens(text).toSet() + Regex("[0-9][0-9 .-]{2,}[0-9]").findAll(text).map { squash(it.value) }
        return codes.any { code -> have.any { it.contains(squash(code)) } }
    }

    /** Whether a code shows up once the pieces of [span] (several texts, in order) are put together. */
    fun codeInPieces(span: String, codes: List<String>): Boolean {
        val all = squash(span)
        return codes.any { squash(it).let { c -> c.length >= 4 && all.contains(c) } }
    }

    /** Every code-looking token covered with dots of the same length. */
    fun mask(text: String): String = TOKEN.replace(text) { m -> m.value.map { if (it.isLetterOrDigit()) '•' else it }.joinToString("") }
}
