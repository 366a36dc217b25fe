package com.renmerel.phoneclone.notify

import com.renmerel.phoneclone.Codes
import java.security.MessageDigest
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

// Notification forwarding rules: plain data and pure functions, no Android types,
// so every rule is testable on the plain JVM.

object NotifyRules {
    // Packages never forwarded: our own apps, the Android core and SystemUI.
    val OWN = setOf(
        "com.renmerel.phoneclone", "com.renmerel.phoneclone.family", "com.renmerel.helpcontrol")
    val SYSTEM = setOf("android", "com.android.systemui")
    val DIALERS = setOf(
        "com.samsung.android.dialer", "com.samsung.android.incallui",
        "com.google.android.dialer", "com.android.server.telecom")

    const val SEND = "send"
    const val SEND_CALL = "call"

    // The categories the peer understands.
    val CATEGORIES = setOf(
        "msg", "call", "missed_call", "voicemail", "email", "event", "alarm",
        "reminder", "social", "promo", "err", "other")

    // System categories that are held rather than forwarded.
    private val HIDDEN_CATS = setOf(
        "service", "sys", "navigation", "stopwatch", "workout", "location_sharing")

    private val HEX16 = Regex("^[0-9a-f]{16}\$")

    const val TITLE_MAX = 120
    const val TEXT_MAX = 1000
    const val REPLY_MAX = 1000
    const val ITEMS_MAX = 20
    const val PER_MINUTE = 30
    const val PER_DAY = 1000
    const val ENVELOPES_PER_DAY = 300
    const val RECENT_MAX = 300
    const val SNAPSHOT_ITEMS = 40
    const val SNAPSHOT_BYTES = 150000
    const val UPDATE_GAP_MS = 2000L

    // What governs whether a notification crosses, or why it was held.
    data class Settings(
        val own: Boolean,
        val on: Boolean,
        val allApps: Boolean = true,
        val appsOn: Set<String> = emptySet(),
        val appsOff: Set<String> = emptySet(),
        val callsOn: Boolean = false,
    ) {
        /**
         * With allApps, every package goes unless it is in appsOff. Otherwise only packages in
         * appsOn go, and appsOff is ignored.
         */
        fun appTicked(pkg: String): Boolean =
            if (allApps) pkg !in appsOff else pkg in appsOn
    }

    // What is read off a posted notification; decide() works on this alone.
    data class Facts(
        val key: String,
        val pkg: String,
        val otherUser: Boolean = false,
        val ongoing: Boolean = false,
        val foregroundService: Boolean = false,
        val groupSummary: Boolean = false,
        val localOnly: Boolean = false,
        val media: Boolean = false,
        val progress: Boolean = false,
        val category: String? = null,
        val visibilitySecret: Boolean = false,
        val suspended: Boolean = false,
        val importanceMin: Boolean = false,
        val title: String? = null,
        val text: String? = null,
        val convTitle: String? = null,
        val shortcutId: String? = null,
        val replyKey: String? = null,
        val clearable: Boolean = true,
        val alerting: Boolean = true,
        val post: Long = 0,
        val whenMs: Long = 0,
    )

    // Ladder order: earlier rules win. Returns SEND, SEND_CALL, or the reason
    // the notification is held.
    fun decide(f: Facts, s: Settings): String = when {
        !s.own -> "not-own"
        f.otherUser -> "other-user"
        f.pkg in OWN -> "own"
        f.pkg in SYSTEM -> "system-pkg"
        /**
         * Dialer calls are checked before the master switch, the app ticks and the ongoing test,
         * so a call goes whenever on and callsOn are both set, even though call notifications are
         * usually ongoing.
         */
        f.category == "call" && f.pkg in DIALERS ->
            if (s.on && s.callsOn) SEND_CALL else "calls-off"
        !s.on -> "off"
        !s.appTicked(f.pkg) -> "app-off"
        f.ongoing || f.foregroundService -> "ongoing"
        f.media || f.category == "transport" -> "media"
        f.groupSummary -> "summary"
        f.progress || f.category == "progress" -> "progress"
        f.localOnly -> "local-only"
        f.visibilitySecret || f.suspended || f.importanceMin ||
            f.category in HIDDEN_CATS -> "secret"
        /**
         * The title falls back to the plain title only when convTitle is null. A notification
         * whose fields hold nothing but control characters counts as empty.
         */
        clean(f.convTitle ?: f.title, TITLE_MAX, false).isEmpty() &&
            clean(f.text, TEXT_MAX, true).isEmpty() -> "empty"
        else -> SEND
    }

    // The OS category is an open string; anything unknown maps to "other".
    fun category(c: String?): String {
        val known = when (c) {
            "msg", "call", "missed_call", "voicemail", "email", "event", "alarm",
            "reminder", "social", "promo", "err" -> c
            else -> "other"
        }
        // known is typed nullable because it takes c, which may be null; it is non-null whenever a
        // listed name matched.
        return known ?: "other"
    }

    // Drops control (Cc) and format (Cf) characters, turns tabs and carriage
    // returns into spaces; newlines survive only when `lines` is set.
    fun clean(s: String?, max: Int, lines: Boolean): String {
        if (s.isNullOrEmpty()) return ""
        val out = StringBuilder(minOf(s.length, max + 2))
        for (ch in s) {
            when {
                ch == '\n' -> out.append(if (lines) '\n' else ' ')
                ch == '\t' || ch == '\r' -> out.append(' ')
                else -> {
                    when (Character.getType(ch)) {
                        Character.FORMAT.toInt(), Character.CONTROL.toInt() -> {} // drop
                        else -> out.append(ch)
                    }
                }
            }
        }
        // Trimming before the length check keeps leading blanks from using up the budget; trimEnd
        // after the cut drops a space left at the cut point.
        var res = out.toString().trim()
        if (res.length > max) {
            // cut at a code-unit boundary, never between a surrogate pair
            var end = max
            // If the cut would leave a high surrogate as the last unit, step back one so no half
            // pair is kept. With max 120 and res[119] a high surrogate, the result is 119 units
            // long.
            if (end > 0 && res[end - 1].isHighSurrogate()) end -= 1
            res = res.substring(0, end).trimEnd()
        }
        return res
    }

    // A message that carries a code is sent with the code masked in both title
    // and text; the flag tells whether it was masked.
    fun cover(title: String, text: String): Triple<String, String, Boolean> {
        if (!Codes.isCodeMessage("0000", "$title\n$text", true))
            return Triple(title, text, false)
        return Triple(Codes.mask(title), Codes.mask(text), true)
    }

    // First 8 bytes of SHA-256 over the NUL-separated parts, as 16 hex digits;
    // a null part counts as empty.
    private fun sha8(vararg parts: String?): String {
        val md = MessageDigest.getInstance("SHA-256")
        for ((i, p) in parts.withIndex()) {
            // The NUL between parts keeps ("ab","c") and ("a","bc") from hashing alike. A null
            // part and an empty part give the same hash.
            if (i > 0) md.update(0)
            md.update((p ?: "").toByteArray(Charsets.UTF_8))
        }
        // 8 bytes give 16 lowercase hex digits, the shape HEX16 requires of nid and conv in
        // incoming requests.
        return md.digest().copyOfRange(0, 8).joinToString("") { "%02x".format(it) }
    }

    /**
     * The nid depends on the key alone, so every update of one notification carries the same nid.
     */
    fun nid(key: String): String = sha8(key)

    fun conv(f: Facts): String =
        sha8(f.pkg, f.key, f.shortcutId, f.convTitle ?: f.title, f.replyKey)

    fun contentHash(title: String, text: String, reply: Boolean, clear: Boolean): String =
        sha8(title, text, reply.toString(), clear.toString())

    /**
     * when falls back to post if whenMs is zero or negative.
     */
    fun itemJson(
        f: Facts, app: String, title: String, text: String,
        covered: Boolean, first: Boolean, reply: Boolean, call: JSONObject? = null,
    ): JSONObject = JSONObject()
        .put("nid", nid(f.key))
        .put("post", f.post)
        .put("when", if (f.whenMs > 0) f.whenMs else f.post)
        .put("pkg", f.pkg)
        .put("app", clean(app, 60, false).ifEmpty { f.pkg.substringAfterLast('.') })
        .put("cat", category(f.category))
        .put("title", title)
        .put("text", text)
        .put("conv", conv(f))
        .put("first", first)
        .put("alert", f.alerting)
        .put("code", covered)
        .put("reply", reply)
        .put("clear", f.clearable)
        .apply { if (call != null) put("call", call) }

    // One envelope; the optional sync block carries the id and whether this is
    // the last part.
    fun notifJson(items: List<JSONObject>, at: Long, syncId: String? = null, last: Boolean = true): JSONObject =
        JSONObject().put("t", "notif").put("v", 1).put("at", at)
            .put("items", JSONArray(items))
            .apply { if (syncId != null) put("sync", JSONObject().put("id", syncId).put("last", last)) }

    // why: user | app | dismiss — anything else is sent as "other".
    fun goneJson(items: List<Triple<String, Long, String>>, at: Long): JSONObject {
        val arr = JSONArray()
        for ((nid, post, why) in items) {
            val w = if (why in setOf("user", "app", "dismiss")) why else "other"
            arr.put(JSONObject().put("nid", nid).put("post", post).put("why", w))
        }
        return JSONObject().put("t", "notif-gone").put("v", 1).put("at", at).put("items", arr)
    }

    // --- what a computer may ask of the phone ---

    data class Reply(val nid: String, val post: Long, val conv: String, val text: String, val repeat: Boolean)

    // Returns (reply, reason) — exactly one is non-null. A malformed request is
    // refused with a reason, never a crash.
    fun checkReply(p: JSONObject): Pair<Reply?, String?> {
        val nid = p.optString("nid"); val conv = p.optString("conv"); val post = p.optLong("post", -1)
        /**
         * optString yields an empty string for a missing nid, which fails HEX16. The post bound of
         * 2^53 is the largest integer a JSON double holds exactly.
         */
        if (!HEX16.matches(nid) || !HEX16.matches(conv) || post !in 1..(1L shl 53))
            return null to "the reply names no notification"
        val text = p.optString("text")
        /**
         * Only newline is let through; tab and carriage return are control characters, so they
         * refuse the reply. Format characters are not checked here.
         */
        for (ch in text) if (ch != '\n' && Character.getType(ch) == Character.CONTROL.toInt())
            return null to "the reply has control characters"
        val t = text.trim()
        /**
         * The length is measured after trimming.
         */
        if (t.isEmpty() || t.length > REPLY_MAX)
            return null to "the reply is empty or longer than 1,000 characters"
        return Reply(nid, post, conv, t, p.optBoolean("repeat", false)) to null
    }

    // Returns the (nid, post) pairs, or null for a bad request (1..100
    // well-formed items, else nothing is dismissed).
    fun checkDismiss(p: JSONObject): List<Pair<String, Long>>? {
        val arr = p.optJSONArray("items") ?: return null
        // A single bad item refuses the whole batch, so a request is never half applied.
        if (arr.length() !in 1..100) return null
        val out = ArrayList<Pair<String, Long>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: return null
            val nid = o.optString("nid"); val post = o.optLong("post", -1)
            if (!HEX16.matches(nid) || post !in 1..(1L shl 53)) return null
            out.add(nid to post)
        }
        return out
    }

    // The same post, or a later post of the same conversation.
    fun match(livePost: Long, liveConv: String, askedPost: Long, askedConv: String): Boolean =
        livePost == askedPost || (livePost > askedPost && liveConv == askedConv)

    // Package-name shape, at most 100 characters.
    private val PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")
    fun pkgOk(p: String): Boolean = p.length <= 100 && PKG.matches(p)

    // --- the limiter ---

    class Limiter(
        private val perMinute: Int = PER_MINUTE,
        private val perDay: Int = PER_DAY,
        private val envelopesPerDay: Int = ENVELOPES_PER_DAY,
    ) {
        private val minute = ArrayDeque<Long>()
        private var day = ""
        private var dayItems = 0
        private var dayEnv = 0

        private fun roll(now: Long) {
            // The day key is the count of whole days since the epoch in UTC, so the daily buckets
            // reset at UTC midnight.
            val d = (now / 86_400_000).toString()
            if (d != day) { day = d; dayItems = 0; dayEnv = 0 }
            // Timestamps 60 s or older leave the window, so it slides rather than resetting on the
            // minute.
            while (minute.isNotEmpty() && now - minute.first() >= 60_000) minute.removeFirst()
        }

        // How many of `n` items fit now, counted against the per-minute and
        // per-day item buckets and the daily envelope count. 0 means nothing
        // may go now.
        fun take(n: Int, now: Long): Int {
            roll(now)
            // Once the envelope cap is reached, nothing goes even if item room is left.
            if (dayEnv >= envelopesPerDay) return 0
            // This allows a partial fit: with 25 in the last minute and n = 10, only 5 go.
            val fit = minOf(n, perMinute - minute.size, perDay - dayItems)
            if (fit <= 0) return 0
            // One timestamp per item, so minute.size counts items, not envelopes.
            repeat(fit) { minute.addLast(now) }
            dayItems += fit
            // An envelope is counted only when at least one item fits.
            dayEnv += 1
            return fit
        }

        // The minute bucket is not part of this.
        val capped: Boolean get() = dayItems >= perDay || dayEnv >= envelopesPerDay
    }

    // --- the recent-sent map: bounded; key → (post it carried, content hash, time) ---

    class Recent(private val max: Int = RECENT_MAX) {
        data class Sent(val post: Long, val hash: String, val at: Long)

        // accessOrder = true: reads refresh recency, so eviction drops the
        // least recently used key.
        private val map = LinkedHashMap<String, Sent>(64, 0.75f, true)

        /**
         * A read refreshes the key's recency, so dup and tooSoon keep a key alive.
         */
        operator fun get(nid: String): Sent? = map[nid]

        fun put(nid: String, s: Sent) {
            map[nid] = s // re-insert: order = recency
            // In access order the first key is the least recently used one.
            while (map.size > max) map.remove(map.keys.first())
        }

        fun remove(nid: String): Sent? = map.remove(nid)

        /**
         * containsKey leaves the order unchanged.
         */
        fun has(nid: String): Boolean = map.containsKey(nid)

        val size: Int get() = map.size

        // A known key repeated with unchanged content.
        fun dup(nid: String, hash: String): Boolean = map[nid]?.hash == hash

        // True while the key was sent less than 2 s ago.
        fun tooSoon(nid: String, now: Long): Boolean =
            map[nid]?.let { now - it.at < UPDATE_GAP_MS } == true
    }
}
