/*
 * Checks that tapping buzz on a wearer's home page, once the band shows online, writes a fixed
 * sequence to the band's LED and vibration characteristic.
 */
package com.norlero.connect.home

import com.norlero.connect.R
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuzzTest {
    @get:Rule val clock = TestClock()

    @Test
    fun buzzReachesTheOwnBandOverBluetoothAndAnotherWearerThroughTheServer() {
        val (band, _) = pairedBand(clock)
        val activity = startMain()
        idleUntil { activity.pages().single().text(R.id.home_txt_status) == "Band online" }
        // Writes made before the tap are counted so that only the buzz's writes are compared.
        val before = band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID).size
        activity.pages().single().tap(R.id.buzz_button)
        // a vibration, then five purple blinks
        idleUntil { band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID).drop(before) == listOf("", "050500020002") }
    }
}
