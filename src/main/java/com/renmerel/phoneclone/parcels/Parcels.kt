package com.renmerel.phoneclone.parcels

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.renmerel.phoneclone.LinkCrypto
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.RelayClient
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Send pictures or videos to your own computers, and save the ones they
// send into the public gallery.
//
// What lands in the gallery afterwards is a normal picture or a normal
// video, like anything the camera put there.
object Parcels {

    // One parcel is at most this many bytes.
    const val MAX_BYTES = 4L shl 30

    class Offer(val pid: String, val key: ByteArray, val pieces: Int,
                val size: Long, val sha256: String, val name: String,
                val kind: String)

    class Result(val ok: Boolean, val why: String = "", val uri: Uri? = null,
                 // The thing itself is refused, not a failure that asking
                 // again might get past.
                 val permanent: Boolean = false)

    // The one thing that means the user gave up, not that the network did.
    class Stopped : Exception()

    // accepted: the MIME type it is stored as, and whether it is saved as a
    // video.
    val KINDS = mapOf(
        "jpg" to ("image/jpeg" to false),
        "png" to ("image/png" to false),
        "gif" to ("image/gif" to false),
        "webp" to ("image/webp" to false),
        "pcpk" to ("application/octet-stream" to false),
        "heic" to ("image/heic" to false),
        "mp4" to ("video/mp4" to true),
        "mov" to ("video/quicktime" to true),
    )

    // A pid is 16 bytes in hex; a key and a SHA-256 are 32 bytes in hex.
    private val HEX32 = Regex("^[0-9a-f]{32}$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    fun checkOffer(p: JSONObject): Offer? {
        val pid = p.optString("pid"); val key = p.optString("key")
        val sha = p.optString("sha256")
        if (!HEX32.matches(pid) || !HEX64.matches(key) || !HEX64.matches(sha)) return null
        val n = p.optInt("n", -1); val size = p.optLong("size", -1)
        /**
         * A missing n or size reads as -1 and fails here. MAX_BYTES is 4,294,967,296.
         */
        if (n !in 1..4096 || size !in 1..MAX_BYTES) return null
        // The piece count is fixed by the size and nothing else.
        if (ParcelCrypto.pieces(size) != n) return null
        val kind = p.optString("kind").lowercase()
        /**
         * pcpk is recognised by kindOf but is never accepted as an offer.
         */
        if (kind !in KINDS || kind == "pcpk") return null
        return Offer(pid, LinkCrypto.unhex(key), n, size, sha,
            cleanName(p.optString("name"), kind), kind)
    }

    /* A name is taken apart, not decoded. It has no dots before it. */
    fun cleanName(raw: String, kind: String): String {
        // "../x/.b.JPG" with kind jpg becomes ".b.JPG", then "b.JPG", then "b.jpg". Control
        // characters and *:<>?|" become "_".
        val s = raw.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\x00-\\x1f\"*:<>?|]"), "_").trim().trimStart('.')
        // A name with no dot is kept whole as the stem.
        val stem = s.substringBeforeLast('.', s)
        val base = stem.ifBlank {
            "Photo " + SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(Date())
        }
        // The extension always comes from the kind, never from the sender's name, and the stem is
        // cut to 100 characters.
        return base.take(100) + "." + kind
    }

    /* ---------- receiving ---------------------------------------------- */

    /** The whole stream, or null once it is longer than max bytes. */
    @Throws(IOException::class)
    fun readAtMost(s: InputStream, max: Int): ByteArray? {
        val out = ByteArrayOutputStream(); val buf = ByteArray(65536); var total = 0
        while (true) {
            val r = s.read(buf); if (r < 0) break
            // Exactly max bytes are still returned. One byte more gives null.
            total += r; if (total > max) return null
            out.write(buf, 0, r)
        }
        return out.toByteArray()
    }

    // The kind told by the first bytes of a file, or null when it is none
    // of the accepted ones.
    fun kindOf(h: ByteArray): String? = when {
        h.size >= 3 && h[0] == 0xFF.toByte() && h[1] == 0xD8.toByte() && h[2] == 0xFF.toByte() -> "jpg"
        h.size >= 8 && h[0] == 0x89.toByte() && matchesAt(h, 1, "PNG") -> "png"
        matchesAt(h, 0, "GIF8") -> "gif"
        matchesAt(h, 0, "PCPK1") -> "pcpk"
        matchesAt(h, 0, "RIFF") && matchesAt(h, 8, "WEBP") -> "webp"
        // In ISO media files "ftyp" sits at offset 4 and the four-byte brand at 8. An unknown
        // brand, or fewer than 12 bytes, gives null.
        matchesAt(h, 4, "ftyp") -> {
            // ISO_8859_1 maps each byte to one char, so the brand is always four chars and never
            // fails to decode.
            val brand = if (h.size >= 12) String(h, 8, 4, Charsets.ISO_8859_1) else ""
            when (brand) {
                "heic", "heix", "hevc", "heim", "heis", "mif1", "msf1" -> "heic"
                "qt  " -> "mov"
                "isom", "iso2", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1", "M4V ",
                "3gp4", "3gp5", "3gp6", "3g2a", "dash", "MSNV" -> "mp4"
                else -> null
            }
        }
        else -> null
    }

    private fun matchesAt(h: ByteArray, at: Int, s: String): Boolean {
        // A short header gives false instead of an index error.
        if (h.size < at + s.length) return false
        return String(h, at, s.length, Charsets.ISO_8859_1) == s
    }

    /** Asks again up to twice, waiting longer each time, unless the answer is 2xx or 4xx. */
    @Throws(InterruptedException::class)
    private fun <T> tries(code: (T) -> Int, call: () -> T): T {
        // This makes at most three calls, waiting 2 s and then 4 s. A 2xx or 4xx returns at once.
        // After the third call the last answer is returned whatever its code.
        var r = call()
        for (i in 1..2) {
            if (code(r) in 200..299 || code(r) in 400..499) return r
            Thread.sleep(2_000L * i); r = call()
        }
        return r
    }

    fun receive(ctx: Context, store: LinkStore, c: LinkStore.Computer,
                o: Offer, stopped: () -> Boolean = { false },
                progress: (Int, Int) -> Unit = { _, _ -> }): Result {
        val relay = store.relay ?: return Result(false, "no link")
        val linkId = store.linkIdHex ?: return Result(false, "no link")
        val token = store.token ?: return Result(false, "no link")
        val path = "/v2/link/$linkId/parcels/${o.pid}"
        // Offers from checkOffer always carry a kind in KINDS.
        val (mime, video) = KINDS[o.kind]!!

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, o.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH,
                (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
                        "/Phone-Clone")
            // A pending row stays out of the gallery until the flag is cleared after the hash and
            // kind checks pass.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val cr = ctx.contentResolver
        var result = Result(false, "not finished")
        var uri: Uri? = null
        try {
            // The row is made pending before any piece arrives, so every later failure has a row
            // for fail() to delete.
            uri = cr.insert(collection, values) ?: return Result(false, "the gallery refused the file")

            val pidBytes = LinkCrypto.unhex(o.pid)
            val sha = MessageDigest.getInstance("SHA-256"); var size = 0L
            // The first bytes of the file, kept to check its kind at the end.
            var head: ByteArray? = null
            cr.openOutputStream(uri, "w")!!.use { out ->
                for (i in 0 until o.pieces) {
                    if (stopped()) throw Stopped()
                    val r = tries({ it.code }) { RelayClient.bytes(relay, "GET", "$path/$i", token, 120_000) }
                    // A 404 means the pieces are gone and will not come back. Other codes are not
                    // permanent, so the pieces stay at the relay for another try.
                    if (r.code == 404) {
                        result = fail(cr, uri, "gone at the relay", permanent = true)
                        return result
                    }
                    val sealed = r.body
                    if (r.code != 200 || sealed == null) {
                        result = fail(cr, uri, "piece $i: ${r.code}")
                        return result
                    }
                    // The index and count go into opening, so a piece out of place or from another
                    // parcel gives null.
                    val piece = ParcelCrypto.open(o.key, pidBytes, i, o.pieces, sealed)
                    if (piece == null) {
                        result = fail(cr, uri, "a piece did not open", permanent = true)
                        return result
                    }
                    // The head comes from the first piece only and may be shorter than 16 bytes.
                    // kindOf handles that.
                    if (head == null) head = piece.copyOfRange(0, minOf(16, piece.size))
                    size += piece.size
                    // This is checked before the write, so the file never holds more than the
                    // offered size.
                    if (size > o.size) {
                        result = fail(cr, uri, "longer than offered", permanent = true)
                        return result
                    }
                    sha.update(piece); out.write(piece)
                    progress(i + 1, o.pieces)
                }
            }
            // Verified before looking at a thing. A file that does not match what
            // was offered fails even if it happens to have the right shape.
            if (size != o.size || !LinkCrypto.hex(sha.digest()).equals(o.sha256)) {
                result = fail(cr, uri, "the file arrived damaged", permanent = true)
                return result
            }

            val found = kindOf(head ?: ByteArray(0))
            // The offer decided the collection and the folder, so content whose video-ness differs
            // from the offered kind is refused, as is a pcpk file.
            if (found == null || found == "pcpk" || KINDS[found]?.second != video) {
                result = fail(cr, uri, "not a picture or video", permanent = true)
                return result
            }

            cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            result = Result(true, uri = uri)
            return result
        } catch (e: Stopped) {
            // Stopping is permanent here, so the finally block also removes the pieces from the
            // relay.
            result = fail(cr, uri, "stopped", permanent = true)
            return result
        } catch (e: Exception) {
            // Any other exception is not permanent, so the finally block leaves the pieces at the
            // relay.
            result = fail(cr, uri, e.javaClass.simpleName)
            return result
        } finally {
            // The pieces leave the relay only once the parcel is saved or can
            // never be saved; otherwise it can be asked for again.
            if (result.ok || result.permanent) RelayClient.call(relay, "DELETE", path, token)
        }
    }

    private fun fail(cr: ContentResolver, uri: Uri?, why: String,
                     permanent: Boolean = false): Result {
        // Errors while deleting are dropped, so the caller gets the original reason.
        try { if (uri != null) cr.delete(uri, null, null) } catch (e: Throwable) {}
        return Result(false, why, permanent = permanent)
    }

    /* ---------- sending ------------------------------------------------ */

    /** The display name and size of the file, or "" and -1 where they are not known. */
    fun nameAndSize(ctx: Context, uri: Uri): Pair<String, Long> {
        // A file URI cannot be queried, so only the last segment is known and the size stays -1.
        if (uri.scheme == ContentResolver.SCHEME_FILE)
            return ((uri.lastPathSegment ?: "") to -1L)
        var name = ""
        var size = -1L
        // Provider errors leave "" and -1.
        runCatching {
            ctx.contentResolver.query(uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        return name to size
    }

    /**
     * Every exception becomes a Result, so callers never see a throw.
     */
    fun send(ctx: Context, store: LinkStore, c: LinkStore.Computer, uri: Uri,
             stopped: () -> Boolean = { false },
             progress: (Int, Int) -> Unit = { _, _ -> },
             // Put into the offer as "for" when it is 16 hex digits.
             tag: String? = null): Result {
        return try { sendInner(ctx, store, c, uri, stopped, progress, tag) }
        catch (e: Stopped) { Result(false, "stopped") }
        catch (e: SecurityException) { Result(false, "the app was not allowed to read that file") }
        catch (e: Exception) { Result(false, e.javaClass.simpleName) }
    }

    private fun sendInner(ctx: Context, store: LinkStore, c: LinkStore.Computer, uri: Uri,
                          stopped: () -> Boolean,
                          progress: (Int, Int) -> Unit,
                          tag: String?): Result {
        // Your own computers only.
        if (c.whose != "own" || c.readOnly) return Result(false, "only to your own computers")
        val relay = store.relay ?: return Result(false, "no link")
        val linkId = store.linkIdHex ?: return Result(false, "no link")
        val token = store.token ?: return Result(false, "no link")

        val cr = ctx.contentResolver
        // The name the offer carries.
        val name = nameAndSize(ctx, uri).first
        val sha = MessageDigest.getInstance("SHA-256")
        val head = ByteArray(16); var headLen = 0; var size = 0L
        val rd = cr.openInputStream(uri) ?: return Result(false, "the file could not be read")
        rd.use { input ->
            val buf = ByteArray(65536)
            while (true) {
                if (stopped()) throw Stopped()
                val r = input.read(buf); if (r < 0) break
                // A read shorter than 16 bytes leaves headLen short, and the next read fills the
                // rest.
                if (headLen < 16) { val n = minOf(16 - headLen, r); System.arraycopy(buf, 0, head, headLen, n); headLen += n }
                sha.update(buf, 0, r); size += r
                // Refused before the cipher sees a byte and before the relay hears a word.
                if (size > MAX_BYTES) return Result(false, "larger than 4 GB")
            }
        }
        if (size <= 0) return Result(false, "the file is empty")

        // The kind is taken from the first bytes, not from the name or the
        // MIME type.
        val kind = kindOf(head.copyOf(headLen))
            ?: return Result(false, "not a picture or video")

        val sha256 = LinkCrypto.hex(sha.digest())
        val parcelKey = ParcelCrypto.random(32)
        // 16 random bytes give 32 hex digits and the 32-byte key gives 64, which is what
        // checkOffer's patterns demand.
        val pidBytes = ParcelCrypto.random(16); val pid = LinkCrypto.hex(pidBytes)
        val pieces = ParcelCrypto.pieces(size)
        val base = "/v2/link/$linkId/parcels/$pid"

        // Piece by piece. Nothing builds the whole of it.
        try {
            // The file is opened a second time. The first pass only measured, hashed and typed it.
            val input = cr.openInputStream(uri) ?: return Result(false, "the file could not be read")
            input.use {
                for (i in 0 until pieces) {
                    // Pieces already sent are deleted before stopping, so the catch below only
                    // rethrows.
                    if (stopped()) { RelayClient.call(relay, "DELETE", base, token); throw Stopped() }
                    // Each piece is 4 MiB except the last. For size 10,485,760 that gives
                    // 4,194,304, 4,194,304, then 10,485,760 − 8,388,608 = 2,097,152.
                    val want = minOf(ParcelCrypto.PIECE.toLong(), size - i.toLong() * ParcelCrypto.PIECE).toInt()
                    val plain = ByteArray(want); var got = 0
                    // A read may return fewer bytes than asked for, so this loops until the piece
                    // is full or the stream ends.
                    while (got < want) { val r = input.read(plain, got, want - got); if (r < 0) break; got += r }
                    // The file is read twice. A file that comes out shorter the
                    // second time is not the file that was measured.
                    if (got != want) {
                        RelayClient.call(relay, "DELETE", base, token)
                        return Result(false, "the file changed while it was being sent")
                    }
                    val sealed = ParcelCrypto.seal(parcelKey, pidBytes, i, pieces, plain)
                    // The offer is made once, after the last piece, and not a
                    // byte before that.
                    val r = tries({ it.code }) { RelayClient.call(relay, "PUT", "$base/$i", token, raw = sealed,
                        timeoutMs = 120_000) }
                    // Only 201 counts. Any other answer deletes every piece sent so far.
                    if (r.code != 201) {
                        RelayClient.call(relay, "DELETE", base, token)
                        return Result(false, "the relay refused a piece (${r.code})")
                    }
                    progress(i + 1, pieces)
                }
            }
        } catch (e: Stopped) {
            throw e
        } catch (e: Exception) {
            RelayClient.call(relay, "DELETE", base, token)
            return Result(false, e.javaClass.simpleName)
        }

        // These fields are the ones checkOffer reads on the other side.
        val offer = JSONObject().put("t", "parcel").put("pid", pid)
            .put("key", LinkCrypto.hex(parcelKey)).put("n", pieces).put("size", size)
            .put("sha256", sha256).put("name", cleanName(name, kind))
            .put("kind", kind)
        // Only a tag of 16 hex digits is passed on.
        if (tag != null && tag.matches(Regex("[0-9a-f]{16}"))) offer.put("for", tag)
        // The sealed pieces are at the relay. The offer goes out through the link queue.
        store.enqueue(c.dev, listOf(LinkStore.Item.json(offer.toString())))
        // Success means the offer was queued, not that the other side saved it.
        return Result(true)
    }

}
