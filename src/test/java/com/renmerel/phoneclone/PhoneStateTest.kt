/*
 * Checks that one battery change reaches both an own computer and a family computer as exactly one
 * phone-state message each, running LinkService's work looper by hand so every step runs only when
 * the test allows it.
 */
package com.renmerel.phoneclone

import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneStateTest {
    private val relay = RelayStub().start()
    private val desk = Desk()
    private val family = Desk("Kitchen")
    @Before fun setUp() = Host.fresh(relay)
    @After fun tearDown() = relay.stop()

    @Test fun batteryChangeSendsOnePhoneStateToOwnAndFamilyComputers() {
        val store = Host.link(relay, desk, family)
        // Re-adds the second desk as a family computer, so the message must reach both kinds.
        store.addComputer(family.dev, family.name, "family", family.idPub, family.prekeyId, family.prekeyPub(), PairLogic.floor())
        val s = Robolectric.buildService(LinkService::class.java).create()
        s.withIntent(Intent().putExtra(LinkService.EXTRA_HELLO, true)).startCommand(0, 1)
        val work = shadowOf(s.get().work.looper)
        // Drains the messages from the hello start, so only the new phone state is counted.
        work.idle(); desk.read(); family.read()
        Host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        shadowOf(Looper.getMainLooper()).idle(); work.idle()
        // The ringer turned down straight after is held for the gap, not sent at once.
        Host.app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        Host.app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle(); work.idleFor(Duration.ofSeconds(1))
        for (d in listOf(desk, family)) {
            val got = d.read().filter { it.optString("t") == "phone-state" }
            assertEquals(1, got.size)
            // Level 37 on a scale of 50 is 74 percent, yet 70 is expected, so the level sent is
            // not the raw percentage. The ringer still reads ring.
            assertEquals(70, got[0].getInt("level")); assertEquals(true, got[0].getBoolean("charging"))
            assertEquals("ring", got[0].getString("ringer"))
        }
    }
}
