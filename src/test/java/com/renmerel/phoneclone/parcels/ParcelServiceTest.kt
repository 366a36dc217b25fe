/*
 * Exercises the parcel path under Robolectric, both ways between the phone and a linked Desk over
 * a RelayStub. Pictures shared into SendToComputerActivity make the app ask Android to start
 * ParcelService; the test takes that start, runs the service and waits until it stops itself. It
 * then checks the relay's stored pieces, the notices, and what Desk reads after Host.cycle.
 * Incoming parcels are written through MediaProvider, an in-memory MediaStore registered under the
 * media authority. Each test begins from Host.fresh and a new provider, and the relay is stopped
 * after it.
 */
package com.renmerel.phoneclone.parcels

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.renmerel.phoneclone.Desk
import com.renmerel.phoneclone.Host
import com.renmerel.phoneclone.LinkCrypto
import com.renmerel.phoneclone.R
import com.renmerel.phoneclone.RelayStub
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The host's MediaStore: rows in memory, each row's bytes in a file of its own. */
class MediaProvider : ContentProvider() {
    /**
     * Rows are keyed by the id appended to their URI. lastId only ever grows, so it counts every
     * row ever inserted, deleted ones included; the refusal test relies on this to see that each
     * case made a row before it was removed.
     */
    val rows = ConcurrentHashMap<Long, ContentValues>(); @Volatile var lastId = 0L
    /**
     * A URI without a numeric last segment gives -1, which matches no row, so query, update,
     * delete and getType treat it as unknown.
     */
    private fun id(uri: Uri) = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
    /**
     * The row's bytes live in the app's cache directory under its id, for example media-3; tests
     * read this file to compare the saved bytes.
     */
    private fun file(id: Long) = File(context!!.cacheDir, "media-$id")
    override fun onCreate() = true
    // A row's streams come straight from its file: closing Robolectric's file descriptors needs java.io opened to it.
    override fun insert(uri: Uri, v: ContentValues?): Uri = (++lastId).let { id -> rows[id] = ContentValues(v)
        // Opening a stream on the new URI through the resolver reaches this row's file, for
        // reading and for writing.
        ContentUris.withAppendedId(uri, id).also { u -> shadowOf(context!!.contentResolver).run {
            registerInputStreamSupplier(u) { FileInputStream(file(id)) }; registerOutputStreamSupplier(u) { FileOutputStream(file(id)) } } } }
    /**
     * The cursor has exactly the requested columns and holds one row, or none if the id is
     * unknown. SIZE is the file's current length, not a stored value, so it reflects what was
     * written after the insert.
     */
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
        MatrixCursor(cols!!).apply { rows[id(uri)]?.let { r -> addRow(cols.map { if (it == OpenableColumns.SIZE) file(id(uri)).length() else r.get(it) }) } }
    /**
     * Merges the new values into the stored row, so IS_PENDING and similar flags can be changed
     * later; an unknown id updates nothing and returns 0.
     */
    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?) = rows[id(uri)]?.let { it.putAll(v); 1 } ?: 0
    /**
     * Removing a row also deletes its file; the tests then find the rows map empty after a refused
     * parcel.
     */
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = rows.remove(id(uri))?.let { file(id(uri)).delete(); 1 } ?: 0
    /**
     * The type is the MIME type stored at insert, or null for an unknown row.
     */
    override fun getType(uri: Uri): String? = rows[id(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}

/**
 * Every test links or deliberately does not link Desk, shares or receives files, and then runs the
 * service's worker to its end before checking results.
 */
@RunWith(RobolectricTestRunner::class)
class ParcelServiceTest {
    /**
     * Started when the test instance is built, so the relay is already running in setUp, when
     * Host.fresh is handed it.
     */
    private val relay = RelayStub().start()
    private val desk = Desk()
    private val app get() = Host.app
    private lateinit var media: MediaProvider
    /**
     * Registering the provider under the media authority makes MediaStore URIs such as the images
     * content URI resolve to this in-memory store.
     */
    @Before fun setUp() { Host.fresh(relay); media = Robolectric.setupContentProvider(MediaProvider::class.java, "media") }
    @After fun tearDown() = relay.stop()

    /**
     * This is PIECE + 103 bytes, so it cannot fit in one piece and exercises a multi-piece
     * transfer.
     */
    private val jpg = byteArrayOf(-1, -40, -1) + ParcelCrypto.random(ParcelCrypto.PIECE + 100)
    private val png = byteArrayOf(-119) + "PNG\r\n\u001a\n".toByteArray() + ParcelCrypto.random(3000)

    /** A file in the gallery, as the camera would have put it there. */
    private fun picture(b: ByteArray, name: String): Uri =
        app.contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg") })!!
            .also { u -> app.contentResolver.openOutputStream(u)!!.use { it.write(b) } }

    /**
     * One URI is shared as a single stream with ACTION_SEND; several go as a list with
     * ACTION_SEND_MULTIPLE. The activity is only created, which is where it decides what to send.
     */
    private fun share(vararg u: Uri) = Robolectric.buildActivity(SendToComputerActivity::class.java,
        if (u.size == 1) Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, u[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*u))).create()

    /** The last ParcelService start Android was asked for. */
    private fun started(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .last { it.component?.className == ParcelService::class.java.name }

    /** ParcelService as Android starts it, its worker run to the end. */
    private fun parcels(i: Intent) = finish(Robolectric.buildService(ParcelService::class.java, i).create().startCommand(0, 1).get())

    /**
     * The worker runs off the main thread, so this idles the main looper every 10 ms and gives up
     * after 60 s. The test fails if the service has not called stopSelf by then.
     */
    private fun finish(s: ParcelService) {
        val end = System.currentTimeMillis() + 60_000
        while (!shadowOf(s).isStoppedBySelf && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    private fun cycle() = Host.cycle()

    /**
     * Only each notice's text is kept, so checks compare against formatted strings.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test fun sharedPicturesGoSealedToTheOwnComputer() {
        Host.link(relay, desk)
        val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ParcelCrypto.random(500)
        // The file URI is not counted, so the toast reports 2 of the 3 shared items.
        share(picture(jpg, "beach.jpg"), picture(mp4, "clip"), Uri.parse("file:///sdcard/x.jpg"))
        assertEquals(app.getString(R.string.parcel_sending_toast, 2), ShadowToast.getTextOfLatestToast())
        parcels(started())
        // Three stored items fit the jpg spanning two pieces (PIECE + 103 bytes) and the 512-byte
        // mp4 needing one.
        assertEquals(3, relay.parcels.size)
        assertTrue(notices().contains(app.getString(R.string.parcel_sent, 2)))
        cycle()
        val offers = desk.read().filter { it.optString("t") == "parcel" }
        // The second row was inserted with an image/jpeg type and the name clip, yet the offer
        // names it clip.mp4.
        assertEquals(listOf("beach.jpg", "clip.mp4"), offers.map { it.getString("name") })
        assertArrayEquals(jpg, desk.getParcel(offers[0]))
        assertArrayEquals(mp4, desk.getParcel(offers[1]))
        // A shared file carries no "for" tag; only files sent on a parcel-get request do.
        assertFalse(offers[0].has("for"))
    }

    @Test fun aStopEndsTheRunningBatchButNotPicturesSharedAfterIt() {
        Host.link(relay, desk)
        // The latch holds the first picture's read open until the stop and the second start have
        // both reached the service.
        val gate = CountDownLatch(1)
        val first = picture(jpg, "first.jpg")
        // The first picture is slow to read, so its batch is still running when Stop comes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(first) { gate.await(); ByteArrayInputStream(jpg) }
        // Each share produces one start request; started() takes the last one, so a and b are the
        // intents for the first and second shares.
        share(first); val a = started()
        share(picture(png, "second.png")); val b = started()
        val s = Robolectric.buildService(ParcelService::class.java, a).create().startCommand(0, 1)
        // Start id 2 carries ACTION_STOP while the first batch is blocked in its read.
        s.withIntent(Intent(app, ParcelService::class.java).setAction(ParcelService.ACTION_STOP)).startCommand(0, 2)
        s.withIntent(b).startCommand(0, 3)
        // Releasing the read now lets the stopped batch end without sending; the batch from start
        // 3 still runs.
        gate.countDown()
        finish(s.get())
        cycle()
        assertEquals(listOf("second.png"), desk.read().filter { it.optString("t") == "parcel" }.map { it.getString("name") })
    }

    @Test fun sharingIsRefusedWithoutOwnComputerOrShareableFileOrPicture() {
        val words = picture("just words".toByteArray(), "notes.jpg")
        // Before any link there is no computer, so the activity refuses with a toast.
        share(words)
        assertEquals(app.getString(R.string.parcel_no_computer), ShadowToast.getTextOfLatestToast())
        val store = Host.link(relay, desk)
        // After linking, a batch made only of file URIs has nothing shareable: a toast and no
        // service start.
        share(Uri.parse("file:///sdcard/a.jpg"))
        assertEquals(app.getString(R.string.parcel_send_failed_nothing), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        // This share is accepted by the activity and starts the service; the service refuses the
        // bytes and names the reason in a notice.
        share(words)
        parcels(started())
        assertTrue(notices().contains(app.getString(R.string.parcel_send_failed, "not a picture or video")))
        // A paused computer is no target: the service says so.
        store.setPaused(desk.dev, true)
        share(picture(png, "a.png"))
        parcels(started())
        assertTrue(notices().contains(app.getString(R.string.parcel_no_computer)))
        // Nothing reached the relay, and the outbox holds nothing waiting for a target.
        assertTrue(relay.parcels.isEmpty())
        assertEquals(0L, store.outboxCount())
    }

    @Test fun aComputersPictureLandsInTheGallery() {
        val store = Host.link(relay, desk)
        // The first cycle and read clear what Desk already had, so the later read sees only the
        // reply to p1.
        cycle(); desk.read()
        // The offered name carries a path part and an upper-case extension; the saved name in the
        // gallery is beach.png.
        desk.send(desk.putParcel(png, "../beach.PNG", "png").put("id", "p1"))
        cycle()
        assertTrue(desk.read().single { it.optString("id") == "p1" }.getBoolean("ok"))
        // Accepting the offer asks for a ParcelService start; the download and save happen in that
        // run.
        parcels(started())
        val row = media.rows.values.single()
        assertEquals("beach.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/Phone-Clone", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // IS_PENDING is 0 at the end, so the row is no longer hidden as an unfinished write.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(png, File(app.cacheDir, "media-${media.rows.keys.single()}").readBytes())
        // After the save, nothing is left at the relay and no parcel-in: record stays in the
        // store.
        assertTrue(relay.parcels.isEmpty())
        assertTrue(store.keysWithPrefix("parcel-in:").isEmpty())
        assertTrue(notices().contains(app.getString(R.string.parcel_saved, "beach.png", "Desk")))
    }

    @Test fun damagedOrMislabelledParcelsAreRefusedAndTheirRowsRemoved() {
        val store = Host.link(relay, desk)
        val c = store.computer(desk.dev)!!
        val cases = listOf(
            desk.putParcel(png, "a.png", "png").also { relay.parcels.values.first().let { b -> b[40] = (b[40] + 1).toByte() } } to "a piece did not open",
            desk.putParcel(png, "b.png", "png").put("sha256", LinkCrypto.hex(ParcelCrypto.random(32))) to "the file arrived damaged",
            desk.putParcel(png, "c.mp4", "mp4") to "not a picture or video")
        for ((k, case) in cases.withIndex()) {
            // offer accepts each case and asks for a service start; refusal happens later, inside
            // the service run.
            assertTrue(ParcelService.offer(app, store, c, case.first))
            parcels(started())
            // lastId equals k + 1, so every case inserted a row before failing; the empty rows map
            // shows that row was deleted again.
            assertEquals(k + 1L, media.lastId)
            assertTrue(media.rows.isEmpty())
            // Items at the relay are keyed by strings that contain the parcel id; none of this
            // parcel's items remain.
            assertTrue(relay.parcels.keys.none { case.first.getString("pid") in it })
            assertTrue(store.keysWithPrefix("parcel-in:").isEmpty())
            assertTrue(notices().contains(app.getString(R.string.parcel_not_saved, "Desk", case.second)))
        }
    }

    @Test fun aPullRequestSendsTheFileTaggedOrSaysItFailed() {
        Host.link(relay, desk)
        cycle(); desk.read()
        // A parcel-get names the file by its content URI and carries a tag that the answer must
        // echo back.
        val cmd = { id: String, uri: String, tag: String -> JSONObject().put("t", "parcel-get").put("id", id).put("uri", uri).put("tag", tag) }
        desk.send(cmd("g1", picture(png, "cat.png").toString(), "0123456789abcdef"))
        // No row 99 exists in the provider. The request is still accepted here and fails later,
        // when the service tries to read it.
        desk.send(cmd("g2", "content://media/external_primary/images/media/99", "fedcba9876543210"))
        // A malformed tag is refused at once in the reply, so the service never handles g3.
        desk.send(cmd("g3", picture(png, "dog.png").toString(), "not-a-tag"))
        cycle()
        assertEquals(listOf(true, true, false), desk.read().filter { it.optString("t") == "reply" }.map { it.getBoolean("ok") })
        parcels(started())
        cycle()
        val got = desk.read()
        val offer = got.single { it.optString("t") == "parcel" }
        // The requested file comes back as a normal parcel offer, tagged with g1's tag in "for".
        assertEquals("0123456789abcdef", offer.getString("for"))
        assertArrayEquals(png, desk.getParcel(offer))
        // g2's unreadable URI is reported to Desk as parcel-failed, with its own tag.
        assertEquals("fedcba9876543210", got.single { it.optString("t") == "parcel-failed" }.getString("for"))
        // Formatting the failure string with an empty reason gives its fixed prefix, so any reason
        // matches.
        assertTrue(notices().any { it.startsWith(app.getString(R.string.parcel_send_failed, "")) })
    }

    @Test fun aSealedPieceOpensOnlyInItsOwnSlot() {
        val key = ParcelCrypto.random(32); val pid = ParcelCrypto.random(16); val plain = "piece one".toByteArray()
        // The piece is sealed for slot 0 of 2 under this key and parcel id. Changing any one of
        // the four makes open return null instead of bytes.
        val sealed = ParcelCrypto.seal(key, pid, 0, 2, plain)
        assertArrayEquals(plain, ParcelCrypto.open(key, pid, 0, 2, sealed))
        assertNull(ParcelCrypto.open(key, pid, 1, 2, sealed))
        assertNull(ParcelCrypto.open(key, pid, 0, 3, sealed))
        assertNull(ParcelCrypto.open(key, ParcelCrypto.random(16), 0, 2, sealed))
        assertNull(ParcelCrypto.open(ParcelCrypto.random(32), pid, 0, 2, sealed))
    }
}
