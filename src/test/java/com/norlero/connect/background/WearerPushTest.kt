/*
 * Checks how a wearer with a paired band handles pushes. Type 402 writes a vibration and blink
 * pattern to the band and then syncs the chat. Type 100 syncs connections, which stores the
 * wearer's own id. Types 1001 and 1002, sent with that id, set and clear the account-disabled
 * flag.
 */
package com.norlero.connect.background

import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearerPushTest {
    /**
     * TestClock routes RxJava's computation timers to a test scheduler, so time moves only through
     * clock.advance.
     */
    @get:Rule
    val clock = TestClock()

    @Test
    fun wearerIsBuzzedDisabledAndEnabledByPush() {
        val band = pairedBand(clock).first
        val mark = serverLog().size
        push("update_type" to 402, "id" to 1)
        // A buzz and five purple blinks, then the chat shows the buzz
        idleUntil { clock.advance(1); band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID).takeLast(2) == listOf("", "050500020002") }
        idleUntil { clock.advance(1); serverLog(mark).any { it.startsWith("connect.get_chat_events") } }

        // A connections sync stores the wearer's own id
        push("update_type" to 100, "id" to 2)
        // A nonzero wearer id shows that the connections sync has finished, and the next pushes
        // need that id.
        idleUntil { clock.advance(1); Persistency.wearerId != 0L }
        push("update_type" to 1001, "id" to 3, "wearer_id" to Persistency.wearerId)
        // Checked with no wait, so the flag is set while onMessageReceived handles the push.
        assertTrue(Persistency.isAccountDisabled)
        push("update_type" to 1002, "id" to 4, "wearer_id" to Persistency.wearerId)
        assertFalse(Persistency.isAccountDisabled)
    }
}
