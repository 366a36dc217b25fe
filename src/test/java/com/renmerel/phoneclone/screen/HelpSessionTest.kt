/*
 * Runs a remote-help session under Robolectric between the phone's HelpSessionService and a
 * HelpViewerActivity working for a linked helper, Ann. The service gets a faked capture grant, and
 * encoded screen buffers are fed straight into its codec. The test then waits with until() for the
 * viewer's status text, the service notice and the decoder's counts. A second test checks
 * LiveFrames on its own: which sealed frames each side opens, in what order, and after wipe.
 */
package com.renmerel.phoneclone.screen

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.graphics.drawable.GradientDrawable
import android.media.MediaCodec
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renmerel.phoneclone.Desk
import com.renmerel.phoneclone.Host
import com.renmerel.phoneclone.R
import com.renmerel.phoneclone.RelayStub
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class HelpSessionTest {
    /**
     * Started when the test instance is built and stopped after each test; Host.fresh is handed it
     * in setUp.
     */
    private val relay = RelayStub().start()
    private val helper = Desk("Ann")
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    /**
     * Reads a private field by reflection, and only on the object's own class, so the field must
     * not be inherited.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    /**
     * Idles the main looper and polls every 20 ms. It returns the first result that is neither
     * null nor false, so both lookups and boolean conditions can be awaited. After 15 s check
     * throws IllegalStateException("timed out").
     */
    private fun <T> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { if (it != false) return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** What the system's capture prompt hands back: a projection token in the result's extras. */
    private fun grant(): Intent {
        // The binder carries a dynamic proxy for IMediaProjection. Boolean methods return true,
        // int methods return 0, asBinder returns the binder, and all others return null.
        val b = Binder()
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; IBinder::class.java -> b; else -> null }
        } as IInterface
        // Attaching the proxy lets a lookup of IMediaProjection on this binder find it locally.
        b.attachInterface(impl, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b) })
    }

    /** The screen as the encoder's codec gives it out: (flags, size) for each buffer. */
    private fun screen(s: HelpSessionService, vararg out: Pair<Int, Int>) {
        // The encoder is created asynchronously, so this waits for the service's encoder field
        // before taking its codec.
        val c = until { s.field("encoder") }.field("codec") as MediaCodec
        for ((flags, n) in out) {
            // Waits up to one second (the timeout is in microseconds) for an input buffer, then
            // queues n bytes of 1 with the given flags at time 0.
            val i = c.dequeueInputBuffer(1_000_000)
            c.getInputBuffer(i)!!.put(ByteArray(n) { 1 }); c.queueInputBuffer(i, 0, n, 0, flags)
        }
    }

    /**
     * Installs the add-on package with the same signature as the app, then reports an
     * accessibility service from that package as enabled.
     */
    private fun addOnReady() {
        val pm = shadowOf(Host.app.packageManager)
        val sig = arrayOf(Signature("0102"))
        pm.installPackage(PackageInfo().apply { packageName = ControlConsentActivity.ADDON; signatures = sig })
        pm.getInternalMutablePackageInfo(Host.app.packageName).signatures = sig
        shadowOf(Host.app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(
            AccessibilityServiceInfo().apply { resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = ControlConsentActivity.ADDON } } }))
    }

    @Test fun helperSeesTheScreenPointsAndControlsOnlyAfterConsent() {
        val store = Host.link(relay, helper)
        // Ann is linked as a computer first, then re-registered as a helper with the same keys, so
        // the store knows her only as a helper.
        store.removeComputer(helper.dev)
        store.addHelper(helper.dev, helper.name, false, helper.idPub, helper.prekeyId, helper.prekeyPub())
        // Lets the service draw its overlays, such as the ring that marks a pointed spot.
        ShadowSettings.setCanDrawOverlays(true)
        // "Help me": the service started with the capture prompt's result.
        val svc = Robolectric.buildService(HelpSessionService::class.java,
            Intent().putExtra(HelpSessionService.EXTRA_CODE, Activity.RESULT_OK).putExtra(HelpSessionService.EXTRA_DATA, grant())).create().startCommand(0, 1)
        val phone = svc.get()
        fun notice() = shadowOf(phone).lastForegroundNotification
        // The helper's phone gets the offer through the link and opens the viewer on it.
        val offer = until { helper.read().firstOrNull { it.optString("t") == "help-offer" } }
        // The viewer activity built next finds the session through this stored offer.
        store.put("helpOffer", offer.toString())
        screen(phone, MediaCodec.BUFFER_FLAG_CODEC_CONFIG to 8)   // sent before anyone watches
        val a = Robolectric.buildActivity(HelpViewerActivity::class.java).setup().get()
        val status = a.field("status") as TextView
        val sv = a.field("surface") as SurfaceView
        val holder = shadowOf(sv).fakeSurfaceHolder
        // Each registered surface callback gets the fake holder, but with a real Surface, so the
        // viewer's decoder has something to render to.
        holder.callbacks.toList().forEach { it.surfaceCreated(object : SurfaceHolder by holder { override fun getSurface() = Surface() }) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))   // hello: the config comes again
        until { status.text == a.getString(R.string.help_viewing) }
        until { notice().extras.getString(Notification.EXTRA_TEXT) == a.getString(R.string.help_band) }
        screen(phone, MediaCodec.BUFFER_FLAG_KEY_FRAME to 40, 0 to 30)
        val dec = a.field("decoder") as ScreenDecoder
        // Three buffers are shown: the earlier config buffer, which is sent again, and the two
        // frames just queued. None are dropped.
        until { dec.shown >= 3 }
        assertEquals(0, dec.dropped)

        // A touch in point mode rings that spot on the phone.
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(phone.getSystemService(WindowManager::class.java))
        // The ring is found as an overlay view whose background is a GradientDrawable.
        until { overlays.views.any { it.background is GradientDrawable } }
        // Taps before the owner's consent are refused, and nothing reaches the add-on.
        a.send(4, JSONObject().put("t", "tap").put("x", 0.5).put("y", 0.5).toString().toByteArray())
        until { status.text == a.getString(R.string.control_refused_other) }
        // Counts broadcasts addressed to the add-on package, which is how commands reach it.
        val toAddOn = { shadowOf(Host.app).broadcastIntents.filter { it.`package` == ControlConsentActivity.ADDON } }
        assertTrue(toAddOn().isEmpty())

        // The owner allows control from the notice, through the consent card.
        addOnReady()
        // The notice's only action opens the consent card; the card is built from that pending
        // intent's saved intent.
        val card = Robolectric.buildActivity(ControlConsentActivity::class.java,
            shadowOf(notice().actions.single().actionIntent).savedIntent).setup().get()
        val body = card.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (0 until body.childCount).map { body.getChildAt(it) }.filterIsInstance<Button>()
            .first { it.text == card.getString(R.string.control_allow, helper.name) }.performClick()
        // Allowing asks for a service start, which is fed to the same service as start id 2.
        svc.withIntent(shadowOf(Host.app).nextStartedService).startCommand(0, 2)
        until { status.text == a.getString(R.string.control_on_viewer) }
        ((a.field("controls") as LinearLayout).getChildAt(0) as LinearLayout).getChildAt(1).performClick()   // Back
        // The command reaches the add-on as a broadcast whose cmd extra is JSON of type back.
        assertEquals("back", JSONObject(until { toAddOn().firstOrNull() }.getStringExtra("cmd")!!).getString("t"))

        // A drop: the viewer comes back after LiveLogic's first wait and pictures flow again.
        relay.live.drop(offer.getString("sid"), 1)
        until { status.text == a.getString(R.string.help_reconnecting) }
        // Moves the main clock past the first backoff, so the viewer's retry can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveLogic.backoffMs(1)))
        // Socket 1 of the session at the relay is set again, so the viewer has reconnected.
        until { relay.live.sessions.getValue(offer.getString("sid")).socks[1] }
        screen(phone, MediaCodec.BUFFER_FLAG_KEY_FRAME to 20)
        // A frame after the reconnect brings the count to 4 and shows that pictures flow again.
        until { dec.shown >= 4 }

        // The notice ends it: the relay tells the viewer, and the service stops.
        svc.withIntent(shadowOf(notice().contentIntent).savedIntent).startCommand(0, 3)
        until { status.text == a.getString(R.string.help_ended_short) }
        assertTrue(shadowOf(phone).isStoppedBySelf)
        // The relay records the session as ended with "stop".
        assertEquals("stop", relay.live.sessions.getValue(offer.getString("sid")).ended)
    }

    @Test fun framesOpenOnlyFromTheOtherSideInOrderUntamperedAndWhileKeyed() {
        // Both sides share this key and session id; only the direction flag passed next differs.
        val key = ByteArray(32) { it.toByte() }; val sid = ByteArray(16) { 7 }
        val phone = LiveFrames(key, sid, true); val viewer = LiveFrames(key, sid, false)
        // Both frames are kind 1, sealed in order, so two is newer than one.
        val one = phone.seal(1, "one".toByteArray()); val two = phone.seal(1, "two".toByteArray())
        assertNull(phone.open(one))                                       // its own direction
        assertNull(viewer.open(one.copyOf().also { it[0] = 0 }))           // posing as the viewer's
        // Opening two moves the viewer past one, which is why one is refused further on even
        // though it was never opened.
        assertEquals("two", String(viewer.open(two)!!.plain))
        assertNull(viewer.open(two))                                      // a replay
        assertNull(viewer.open(one))                                      // older than one opened
        val three = phone.seal(4, "x".toByteArray())
        assertNull(LiveFrames(key, ByteArray(16), false).open(three))      // another session
        assertNull(viewer.open(three.copyOf().also { it[1] = 1 }))         // its kind changed
        // Changing the last byte breaks the seal, so the frame is refused.
        assertNull(viewer.open(three.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }))
        // The untouched frame still opens after the refused copies, with its kind, 4, intact.
        assertEquals(4, viewer.open(three)!!.kind)
        // The viewer seals toward the phone, and the phone opens it with kind 3.
        assertEquals(3, phone.open(viewer.seal(3, "p".toByteArray()))!!.kind)
        // After wipe the phone opens nothing, even a freshly sealed frame from the viewer.
        phone.wipe()
        assertNull(phone.open(viewer.seal(3, "p".toByteArray())))
    }
}
