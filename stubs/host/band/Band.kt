// Stand-in for the Norlero wristband, a Bluetooth LE device that cannot be had here. Under Robolectric's
// Bluetooth shadows it advertises its serial to the app's scan, answers connect, service discovery,
// reads, writes and notification setup with callbacks posted after the call returns, on the
// characteristics the app was given, records what the app writes, and raises the band's own events:
// panic, fall, cancel, battery, charging, activity, link lost and found. It does not run the DFU protocol.
package com.norlero.connect.stubs.band

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.norlero.connect.common.ble.BLEDevice
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_ACTIVITY_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_BATTERY_LEVEL_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_CHARGING_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_COMMS_FREQ_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_FIRMWARE_REVISION_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_HARDWARE_REVISION_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_LED_VIBRATION_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_MODEL_NUMBER_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_SERIAL_NUMBER_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_STATE_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_TIME_UUID
import com.norlero.connect.features.band.BandDevice.Companion.CHARACTERISTIC_UPGRADE_UUID
import com.norlero.connect.features.band.BandDevice.Companion.SERVICE_BATTERY_UUID
import com.norlero.connect.features.band.BandDevice.Companion.SERVICE_DEVICE_INFO_UUID
import com.norlero.connect.features.band.BandDevice.Companion.SERVICE_NORLERO_UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A band in range of the phone from the moment it is made; the phone's Bluetooth must be on
 * ([phoneBluetooth]). [serial] is 16 hex digits, as the app reads it from the advertisement (all
 * zeros advertise none). A band of an older make [lacks] some characteristics.
 */
class Band(val serial: String = "4E4C00000000B001", val address: String = "C0:FF:EE:00:B0:01", val lacks: Set<UUID> = emptySet()) {
    var firmware = "0.99.18+C1"
    var state = 0
        private set
    var battery = 80
        private set
    var charging = false
        private set
    var inRange = false
        private set

    /** Reads and writes of these characteristics fail, as the band reports a GATT error. */
    val failing: MutableSet<UUID> = CopyOnWriteArraySet()

    /** Every write the app made, as (characteristic, payload in upper-case hex), in order. */
    val writes: MutableList<Pair<UUID, String>> = CopyOnWriteArrayList()

    fun written(characteristic: UUID) = writes.filter { it.first == characteristic }.map { it.second }

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val bootSeconds = System.currentTimeMillis() / 1000 - 3600
    @Volatile private var link: Link? = null
    private val waiting = CopyOnWriteArrayList<Link>()
    private val advert = ScanResult(device, ScanRecord.parseFromBytes(record()), -60, 0L)
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    init {
        // Every form of connectGatt ends here, also for the devices that auto-connect looks up again.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            Link(gatt, shadowOf(gatt).gattCallback).also { if (inRange) it.connect() else waiting += it }
        }
        comeIntoRange()
    }

    fun panic() = setState(4)
    fun fall() = setState(8)
    fun cancel() = setState(0)

    fun battery(level: Int) {
        battery = level
        link?.notify(CHARACTERISTIC_BATTERY_LEVEL_UUID, value(CHARACTERISTIC_BATTERY_LEVEL_UUID)!!)
    }

    fun charging(on: Boolean) {
        charging = on
        link?.notify(CHARACTERISTIC_CHARGING_UUID, value(CHARACTERISTIC_CHARGING_UUID)!!)
    }

    /** Reports an activity value stamped with the band's clock now. */
    fun activity(value: Int) = link?.notify(CHARACTERISTIC_ACTIVITY_UUID, le(value.toLong(), 4) + le(clock(), 4))

    /** Leaves the phone's range: the link drops and scans no longer find the band. */
    fun goOutOfRange() {
        inRange = false
        ReflectionHelpers.getField<MutableSet<ScanResult>>(scanner, "scanResults").remove(advert)
        link?.let { shadowOf(it.gatt).notifyDisconnection(address) }
        link = null
    }

    /** Advertises again (to running and later scans) and completes the connections that waited for it. */
    fun comeIntoRange() {
        inRange = true
        scanner.addScanResult(advert)
        scanner.scanCallbacks.forEach { main.post { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert) } }
        waiting.filter { !shadowOf(it.gatt).isClosed }.forEach { it.connect() }
        waiting.clear()
    }

    private fun setState(value: Int) {
        state = value
        link?.notify(CHARACTERISTIC_STATE_UUID, byteArrayOf(value.toByte()))
    }

    private fun clock() = System.currentTimeMillis() / 1000 - bootSeconds

    private fun le(value: Long, size: Int) = ByteArray(size) { (value shr 8 * it).toByte() }

    private fun value(uuid: UUID): ByteArray? = when (uuid) {
        CHARACTERISTIC_SERIAL_NUMBER_UUID -> serial.toByteArray()
        CHARACTERISTIC_MODEL_NUMBER_UUID -> "NB1".toByteArray()
        CHARACTERISTIC_FIRMWARE_REVISION_UUID -> firmware.toByteArray()
        CHARACTERISTIC_HARDWARE_REVISION_UUID -> "1.0".toByteArray()
        CHARACTERISTIC_TIME_UUID -> le(clock(), 4)
        CHARACTERISTIC_STATE_UUID -> byteArrayOf(state.toByte())
        CHARACTERISTIC_CHARGING_UUID -> byteArrayOf(if (charging) 1 else 0)
        CHARACTERISTIC_BATTERY_LEVEL_UUID -> byteArrayOf(battery.toByte())
        CHARACTERISTIC_COMMS_FREQ_UUID -> le(60, 2)
        else -> null
    }

    /** Records a write and returns what the band leaves in the characteristic as its answer. */
    private fun answer(uuid: UUID, bytes: ByteArray): ByteArray {
        val hex = bytes.joinToString("") { "%02X".format(it) }
        writes += uuid to hex
        return when {
            uuid == CHARACTERISTIC_UPGRADE_UUID && hex == "00AE" -> byteArrayOf(1, 0) // ready for an update
            uuid == CHARACTERISTIC_UPGRADE_UUID && hex == "D7AE" -> byteArrayOf(0, 0) // DFU unlocked
            uuid == CHARACTERISTIC_STATE_UUID -> byteArrayOf(0).also { state = 0 } // alert cleared
            else -> bytes
        }
    }

    /** The 38-byte advertisement: flags, the Norlero service, manufacturer data ending in the serial reversed. */
    private fun record(): ByteArray {
        val service = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_NORLERO_UUID.leastSignificantBits).putLong(SERVICE_NORLERO_UUID.mostSignificantBits).array()
        val id = serial.chunked(2).map { it.toInt(16).toByte() }.reversed().toByteArray()
        return byteArrayOf(2, 1, 6, 17, 7) + service + byteArrayOf(16, -1, -1, -1, 0, 0, 0, 0, 0) + id
    }

    /** One GATT connection: its own service tree, and the app's callback, called later on the main looper. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private val byUuid = HashMap<UUID, BluetoothGattCharacteristic>()
        private val notifying = HashSet<UUID>()

        init {
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(this)
            mapOf(
                SERVICE_BATTERY_UUID to listOf(CHARACTERISTIC_BATTERY_LEVEL_UUID to (PROPERTY_READ or PROPERTY_NOTIFY)),
                SERVICE_DEVICE_INFO_UUID to listOf(CHARACTERISTIC_MODEL_NUMBER_UUID, CHARACTERISTIC_SERIAL_NUMBER_UUID,
                    CHARACTERISTIC_FIRMWARE_REVISION_UUID, CHARACTERISTIC_HARDWARE_REVISION_UUID).map { it to PROPERTY_READ },
                SERVICE_NORLERO_UUID to listOf(
                    CHARACTERISTIC_STATE_UUID to (PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY),
                    CHARACTERISTIC_ACTIVITY_UUID to PROPERTY_NOTIFY,
                    CHARACTERISTIC_CHARGING_UUID to (PROPERTY_READ or PROPERTY_NOTIFY),
                    CHARACTERISTIC_TIME_UUID to PROPERTY_READ,
                    CHARACTERISTIC_COMMS_FREQ_UUID to (PROPERTY_READ or PROPERTY_WRITE),
                    CHARACTERISTIC_LED_VIBRATION_UUID to PROPERTY_WRITE,
                    CHARACTERISTIC_ACCEL_SENSITIVITY_UUID to PROPERTY_WRITE,
                    CHARACTERISTIC_UPGRADE_UUID to PROPERTY_WRITE)
            ).forEach { (service, list) ->
                shadow.addDiscoverableService(BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                    list.filter { it.first !in lacks }.forEach { (uuid, properties) ->
                        val c = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
                        c.value = value(uuid)
                        if (properties and PROPERTY_NOTIFY != 0) {
                            c.addDescriptor(BluetoothGattDescriptor(BLEDevice.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
                            shadow.allowCharacteristicNotification(c)
                        }
                        addCharacteristic(c)
                        byUuid[uuid] = c
                    }
                })
            }
        }

        fun connect() {
            link = this
            shadowOf(gatt).notifyConnection(address)
        }

        /** Sends [bytes] as a notification, if the app turned notifications on for [uuid]. */
        fun notify(uuid: UUID, bytes: ByteArray) {
            val c = byUuid.getValue(uuid)
            if (uuid in notifying) main.post { c.value = bytes; app.onCharacteristicChanged(gatt, c) }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && link == this) link = null
            main.post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val failed = c.uuid in failing
            if (!failed) c.value = value(c.uuid)
            main.post { app.onCharacteristicRead(gatt, c, if (failed) BluetoothGatt.GATT_FAILURE else status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val failed = c.uuid in failing
            if (!failed) c.value = answer(c.uuid, c.value)
            main.post { app.onCharacteristicWrite(gatt, c, if (failed) BluetoothGatt.GATT_FAILURE else status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val uuid = d.characteristic.uuid
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying += uuid else notifying -= uuid
            main.post { app.onDescriptorWrite(gatt, d, status) }
        }
    }

    companion object {
        /** Turns the phone's Bluetooth on or off and broadcasts the change, as the system does. */
        fun phoneBluetooth(on: Boolean) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        }
    }
}
