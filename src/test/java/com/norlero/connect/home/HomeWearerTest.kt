/*
 * The user's own page follows the paired band. It shows "Band online", the name "Me" and the
 * battery, and the indicator stays hidden with a single page. It then reflects charging and shows
 * a fall at once. When the band leaves range it shows "Band offline" with an empty battery text,
 * and later the server's out-of-range alert.
 */
package com.norlero.connect.home

import com.norlero.connect.R
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeWearerTest {
    @get:Rule val clock = TestClock()

    @Test
    fun wearersOwnPageFollowsTheBand() {
        val (band, me) = pairedBand(clock)
        val activity = startMain()
        val page = { activity.pages().single() }
        idleUntil { page().text(R.id.home_txt_status) == "Band online" }
        assertEquals("Me", page().text(R.id.home_txt_name))
        assertEquals("80%", page().text(R.id.home_txt_charge))
        // With a single page the avatar indicator is not shown.
        assertEquals(false, activity.findViewById<android.view.View>(R.id.home_page_indicator_layout)!!.isShown)

        band.battery(42)
        band.charging(true)
        // Battery and charging updates reach the page as "Charging 42%".
        idleUntil { page().text(R.id.home_txt_charge) == "Charging 42%" }

        // A fall shows on home at once, before it is sent
        band.fall()
        idleUntil { page().shown(R.id.alert_layout) }
        assertEquals("A fall was detected", page().text(R.id.alert_message))

        // Turned on before the band leaves range, since the test then waits for the server's
        // disconnect alert.
        Persistency.notifyBandDisconnect = true
        band.cancel()
        band.goOutOfRange()
        idleUntil { page().text(R.id.home_txt_status) == "Band offline" }
        // While offline the battery text is cleared.
        assertEquals("", page().text(R.id.home_txt_charge))
        // then the server's out-of-range alert
        idleUntil { clock.advance(1); page().text(R.id.alert_message) == "Your wristband is disconnected" }
    }
}
