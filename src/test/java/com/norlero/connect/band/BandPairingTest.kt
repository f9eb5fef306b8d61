package com.norlero.connect.band

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.band.BandDevice
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BandPairingTest {
    @get:Rule val clock = TestClock()

    @Test
    fun pairingStoresTheFirmwareVibratesTheBandTwiceAndWritesTheStoredFallSensitivity() {
        val (band, _) = pairedBand(clock)

        assertEquals("0.99.18+C1", Persistency.bandFirmware)
        // Pairing vibrates twice and sets the stored fall sensitivity (NORMAL, 7 * 1024)
        assertEquals(listOf("", ""), band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID))
        assertEquals(listOf("F101001C"), band.written(BandDevice.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID))
    }
}
