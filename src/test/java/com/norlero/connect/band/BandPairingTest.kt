package com.norlero.connect.band

import android.os.Looper
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandAccelSensitivity
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.ui.home.HomePresenter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BandPairingTest : KoinComponent {
    @get:Rule val clock = TestClock()

    @Test
    fun scannedBandIsRegisteredStoredAndTakesTheAppsWrites() {
        val (band, me) = pairedBand(clock)

        assertEquals(band.address, Persistency.bandAddress)
        assertEquals(band.serial, Persistency.bandSerial)
        assertEquals(Harrier.ubinLookup(band.serial).blockingGet().result.ubin, Persistency.bandUbin)
        assertEquals("0.99.18+C1", Persistency.bandFirmware)
        assertEquals(true, me().bandOnline)
        // Pairing vibrates twice and sets the stored fall sensitivity (NORMAL, 7 * 1024)
        assertEquals(listOf("", ""), band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID))
        assertEquals(listOf("F101001C"), band.written(BandDevice.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID))

        // A new fall sensitivity, set as the settings screen sets it, and a buzz of the own band from home
        get<BandManager>().pairedBand!!.accelSensitivity = BandAccelSensitivity.HIGH
        HomePresenter().buzzBand(me())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("F101001C", "F1010014"), band.written(BandDevice.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID))
        assertEquals(listOf("", "", "", "050500020002"), band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID))
    }
}
