package com.norlero.connect.band

import android.os.Looper
import com.norlero.connect.common.ble.BLEConnectionCompat
import com.norlero.connect.common.ble.BLEConnectionState
import com.norlero.connect.common.ble.BLEDevice
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import com.norlero.connect.stubs.band.Band
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeoutException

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

    @Test
    fun oneLinkPerConnectASetupAgainReadsAfreshAndFailedCallsFail() {
        Band.phoneBluetooth(true)
        val band = Band()
        val ble = BLEDevice(band.device)
        // A second connect while the first is under way opens no second link
        repeat(2) { ble.connect(BLEConnectionCompat(RuntimeEnvironment.getApplication()), false) }
        assertEquals(1, shadowOf(band.device).bluetoothGatts.size)
        idleUntil { ble.connectionState == BLEConnectionState.CONNECTED }

        // Set up again (as a scan's setup is before pairing), the band is ready only once its values are read anew
        val device = BandDevice(ble)
        val setup = { device.setupBand(true).map { device.firmwareRevision }.test().also { idleUntil { it.valueCount() == 1 } }.values() }
        assertEquals(listOf("0.99.18+C1"), setup())
        band.firmware = "1.0.0+C1"
        assertEquals(listOf("1.0.0+C1"), setup())

        // A read or write the band fails ends in the failure, not in the value last seen
        band.failing += listOf(BandDevice.CHARACTERISTIC_FIRMWARE_REVISION_UUID, BandDevice.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID)
        val of = { uuid: UUID -> ble.getServices().flatMap { it.characteristics }.single { it.uuid == uuid } }
        val failed = { call: Single<*> -> call.test().also { shadowOf(Looper.getMainLooper()).idle(); clock.advance(3) } }
        failed(ble.readCharacteristic(of(BandDevice.CHARACTERISTIC_FIRMWARE_REVISION_UUID))).assertError(TimeoutException::class.java)
        failed(ble.writeCharacteristic(of(BandDevice.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID), byteArrayOf(1))).assertError(TimeoutException::class.java)
    }
}
