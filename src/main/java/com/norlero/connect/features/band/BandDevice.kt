/*
 * Wraps one BLE band. setupBand discovers its services, sets up the known characteristics one at a
 * time and, in complete mode, turns on notifications. It answers ready once every required
 * characteristic has been processed. Values reach processCharacteristicResponse both directly from
 * setup and from the device's changed-characteristic stream. That method parses them into fields
 * and pushes battery, charging, state and activity values to the processors behind the public
 * flowables. Setup also saves the characteristics that the write methods use later, and those
 * methods skip their write while the characteristic they need is still null.
 */
package com.norlero.connect.features.band

import android.bluetooth.BluetoothGattCharacteristic
import com.norlero.connect.common.ble.BLEConnectionState
import com.norlero.connect.common.ble.BLEDevice
import com.norlero.connect.common.ble.BLEDeviceNotConnectedException
import com.norlero.connect.device.DeviceBatteryMonitor
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.Singles
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class BandDevice : KoinComponent {

    companion object {
        val SERVICE_NORLERO_UUID                       = UUID.fromString("0c1efca2-8116-4292-a71d-d9c540e53476")
        val SERVICE_BATTERY_UUID                     = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val SERVICE_DEVICE_INFO_UUID                 = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")

        val CHARACTERISTIC_STATE_UUID                = UUID.fromString("a4781f4d-5d5b-401a-9d47-a7ad646ae973")
        val CHARACTERISTIC_DEBUG_UUID                = UUID.fromString("63721e65-8265-4c92-a249-13235851c33e")
        val CHARACTERISTIC_ACTIVITY_UUID             = UUID.fromString("5d83ebd5-5a7b-4446-ae01-d0bfa522f115")
        val CHARACTERISTIC_CHARGING_UUID             = UUID.fromString("39f77c89-4a90-4ed1-b32c-da3eaac0cde8")
        val CHARACTERISTIC_TIME_UUID                 = UUID.fromString("92c1f286-3587-4496-a1f0-40a20f9b517a")
        val CHARACTERISTIC_COMMS_FREQ_UUID           = UUID.fromString("801d9e1e-3148-4449-be6a-60f1877fba08")
        val CHARACTERISTIC_LED_VIBRATION_UUID        = UUID.fromString("9da464f3-b709-4626-8ce7-13c30b7b7fbb")
        val CHARACTERISTIC_ACCEL_SENSITIVITY_UUID    = UUID.fromString("c6e44b86-132b-4878-a5a3-6a00fa87c148")
        val CHARACTERISTIC_UPGRADE_UUID              = UUID.fromString("28773947-6aed-431c-ab3d-eaa3d91aba24")

        val CHARACTERISTIC_BATTERY_LEVEL_UUID        = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        val CHARACTERISTIC_MODEL_NUMBER_UUID         = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_SERIAL_NUMBER_UUID        = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_FIRMWARE_REVISION_UUID    = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_HARDWARE_REVISION_UUID    = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")

        /**
         * Characteristics that must all be processed before a read-data-only setup reports ready.
         * In that mode discovery is also filtered down to just these.
         */
        val REQUIRED_CHARACTERISTICS_READ_DATA_ONLY = setOf(
                CHARACTERISTIC_SERIAL_NUMBER_UUID,
                CHARACTERISTIC_MODEL_NUMBER_UUID,
                CHARACTERISTIC_FIRMWARE_REVISION_UUID,
                CHARACTERISTIC_HARDWARE_REVISION_UUID,
                CHARACTERISTIC_TIME_UUID,
                CHARACTERISTIC_LED_VIBRATION_UUID
        )

        /**
         * Characteristics a complete setup waits for. Accelerometer sensitivity is set up when
         * found but is not in this set, so a band without it can still become ready.
         */
        val REQUIRED_CHARACTERISTICS_COMPLETE = setOf(
                CHARACTERISTIC_STATE_UUID,
                CHARACTERISTIC_ACTIVITY_UUID,
                CHARACTERISTIC_CHARGING_UUID,
                CHARACTERISTIC_TIME_UUID,
                CHARACTERISTIC_COMMS_FREQ_UUID,
                CHARACTERISTIC_LED_VIBRATION_UUID,
                CHARACTERISTIC_UPGRADE_UUID,
                CHARACTERISTIC_BATTERY_LEVEL_UUID,
                CHARACTERISTIC_MODEL_NUMBER_UUID,
                CHARACTERISTIC_SERIAL_NUMBER_UUID,
                CHARACTERISTIC_FIRMWARE_REVISION_UUID,
                CHARACTERISTIC_HARDWARE_REVISION_UUID
        )
    }

    val bleDevice: BLEDevice
    val deviceBatteryMonitor : DeviceBatteryMonitor by inject()

    /**
     * Subscription to the device's changed-characteristic stream. setupBand disposes the previous
     * one before subscribing again, so only one subscription feeds processCharacteristicResponse.
     */
    var characteristicsObserverDisposable: Disposable? = null

    var friendlyName: String? = null

    var serialNumber: String? = null

    var modelNumber: String? = null

    var firmwareRevision: String? = null

    var hardwareRevision: String? = null

    val address: String
        get() = bleDevice.address

    val connectionState: BLEConnectionState
        get() = bleDevice.connectionState

    var rssi: Int
        get() = bleDevice.rssi
        set(value) { bleDevice.rssi = value }

    /**
     * Band-side counter in the unit of the time characteristic. It is set from the time read and
     * then from the timestamp of each activity record.
     */
    var bandUpTime: Long = 0

    /**
     * Saved by setupCharacteristic when discovered. Each stays null on a band that lacks it, and
     * the methods that write to it then skip the write.
     */
    var accelSensitivityCharacteristic: BluetoothGattCharacteristic? = null
    var statusCharacteristic: BluetoothGattCharacteristic? = null
    var upgradeCharacteristic: BluetoothGattCharacteristic? = null
    var commsFrequencyCharacteristic: BluetoothGattCharacteristic? = null
    var ledVibrationCharacteristic: BluetoothGattCharacteristic? = null
    var timeCharacteristic: BluetoothGattCharacteristic? = null

    val friendlyNameOrSerial : String?
        get() = friendlyName ?: serialNumber // Falls back to the serial when no UBIN is set

    /**
     * UUIDs processed since the last setupBand. checkIfCharacteristicsAreReady compares them with
     * the required set for the current mode.
     */
    private val readyCharacteristics = mutableSetOf<UUID>()
    private var isReady = false
    private var readyCheckModeAllCharacteristics: Boolean = false

    /**
     * Characteristics whose notifications are turned on after a complete setup and turned off on
     * disconnect.
     */
    private val notificationCharacteristics = mutableSetOf<BluetoothGattCharacteristic>()

    /**
     * Phone time and band timestamp, captured together when the time characteristic is processed.
     * Together they convert the band timestamps in activity records to phone dates.
     */
    private var connectDate: Date? = null
    private var bandTS: Long? = null

    /**
     * Emits the outcome of the current setup. It is a var because setupBand replaces it each time,
     * so an earlier true, false or error cannot answer a new setup.
     */
    private var bandReadyObservable = PublishProcessor.create<Boolean>()
    private val activityValueProcessor = PublishProcessor.create<Pair<Int, Date>>()
    /**
     * Behavior processors replay their latest value to new subscribers, so battery, charging and
     * alert listeners get the current value at once. Activity uses a publish processor, so records
     * sent before a listener subscribes are not seen.
     */
    private val batteryLevelProcessor = BehaviorProcessor.create<Int>()
    private val chargingProcessor = BehaviorProcessor.create<Boolean>()
    private val alertProcessor = BehaviorProcessor.create<Pair<Int, Date>>()

    val alertFlowable: Flowable<Pair<Int, Date>>
        get() = alertProcessor

    val activityValueFlowable: Flowable<Pair<Int, Date>>
        get() = activityValueProcessor

    val batteryLevelFlowable: Flowable<Int>
        get() = batteryLevelProcessor

    val chargingFlowable: Flowable<Boolean>
        get() = chargingProcessor

    /**
     * -1 until the comms frequency characteristic has been parsed.
     */
    var commsFreq = -1

    /**
     * -1 until the first level arrives. Each assignment is also published to batteryLevelFlowable.
     */
    var batteryLevel = -1
        private set (value) {
            field = value
            batteryLevelProcessor.offer(value)
        }

    var isCharging = false
        private set (value) {
            field = value
            chargingProcessor.offer(value)
        }

    /**
     * Publishes to alertFlowable only when the state changes, paired with the phone time of the
     * change, so repeating the same state emits nothing. Starting at -1 means the first parsed
     * state always emits.
     */
    var lastState = -1
        private set (value) {
            if (field != value) {
                field = value
                alertProcessor.onNext(value to Date())
            }
        }

    constructor(bleDevice: BLEDevice, serialNumber: String) {
        this.bleDevice = bleDevice
        this.serialNumber = serialNumber
    }

    constructor(bleDevice: BLEDevice) {
        this.bleDevice = bleDevice
    }


    /**
     * stopReceivingNotifications checks isConnected after the disconnect request. Whether the stop
     * requests are sent therefore depends on the state the device reports at that moment.
     */
    fun disconnect() {
        bleDevice.disconnect()
        stopReceivingNotifications()
    }

    /**
     * The Single gives true once every required characteristic of the chosen mode has been
     * processed. It gives false if the band is not connected or discovery finishes without
     * reaching ready. It fails if discovery, a setup step or the timeout fails. readDataOnly
     * limits setup to REQUIRED_CHARACTERISTICS_READ_DATA_ONLY and skips notifications.
     */
    fun setupBand(readDataOnly: Boolean = false): Single<Boolean> {
        if (!isConnected) {
            Timber.e("Band $address was not connected when trying to setup")
            return Single.just(false)
        }

        isReady = false
        // A new setup waits for every value again, also on a band that was set up before
        readyCharacteristics.clear()
        bandReadyObservable = PublishProcessor.create()
        // Chooses which required set checkIfCharacteristicsAreReady compares against.
        readyCheckModeAllCharacteristics = !readDataOnly

        Timber.d("Setting up band $address. Complete: $readyCheckModeAllCharacteristics")

        characteristicsObserverDisposable?.dispose()
        // takeUntil still passes the item that arrives once the band is no longer connected, then
        // ends the subscription. A throw while parsing, such as the !! on a missing time value,
        // reaches the error handler, which logs it and also ends the subscription.
        characteristicsObserverDisposable = bleDevice
                .characteristicChangedObservable
                .takeUntil { connectionState != BLEConnectionState.CONNECTED }
                .subscribe(
                        { characteristic ->
                            processCharacteristicResponse(characteristic)
                        },
                        { e ->
                            Timber.e(e, "Error parsing characteristic")
                        }
                )

        // Discover characteristics and start receiving band data
        bleDevice.discoverServices()
                .flatMapPublisher { services -> Flowable.fromIterable(services) }
                .doOnNext { service -> Timber.v("Band: $address | Found service: ${service.uuid}") }
                .flatMapIterable { service -> service.characteristics }
                .filter { characteristic -> if (readDataOnly) REQUIRED_CHARACTERISTICS_READ_DATA_ONLY.contains(characteristic.uuid) else true }
                .concatMap { characteristic -> setupCharacteristic(characteristic) }
                .timeout(30, TimeUnit.SECONDS)
                .doOnComplete {
                    // Runs once every discovered characteristic has finished setup. concatMap
                    // handles them one at a time in discovery order, and the timeout fails the
                    // chain if 30 seconds pass without the next one finishing. Notifications start
                    // only after all the initial reads.
                    if (!readDataOnly) startReceivingNotifications()
                    // Every characteristic is set up: a band that lacks a required one is not ready
                    if (!isReady) bandReadyObservable.offer(false)
                }
                .subscribe(
                        {},
                        { e ->
                            Timber.e(e)
                            // On any failure the band is disconnected and the error ends the
                            // Single returned to the caller.
                            disconnect()
                            bandReadyObservable.onError(e)
                        }
                )

        return bandReadyObservable
                .take(1)
                .singleOrError()
    }

    private fun startReceivingNotifications() {
        if (!isConnected) return
        // Only characteristics collected during setup are covered, and nothing is sent when the
        // band is not connected.
        for (characteristic in notificationCharacteristics) {
            bleDevice.startNotifyingCharacteristic(characteristic)
        }
    }

    /**
     * Stop receiving notifications
     */
    private fun stopReceivingNotifications() {
        if (!isConnected) return
        for (characteristic in notificationCharacteristics) {
            bleDevice.stopNotifyingCharacteristic(characteristic)
        }
    }

    /**
     * Setup a characteristic when first connecting. This primes the local data, i.e. there will be initial values for
     * the battery level, status and does initial activity data sync before requesting activity notifications.
     */
    private fun setupCharacteristic(characteristic: BluetoothGattCharacteristic): Flowable<BluetoothGattCharacteristic> {
        Timber.v("Setting up characteristic: ${characteristic.uuid}")

        // Each branch returns a Flowable that concatMap waits on. Characteristics whose value is
        // needed get a read, those used only for later writes pass through with Flowable.just, and
        // unknown UUIDs return empty and are skipped.
        return when (characteristic.uuid) {
            // These four are only read here. They count as ready only when
            // processCharacteristicResponse sees them, which for these UUIDs happens through the
            // changed-characteristic subscription.
            CHARACTERISTIC_SERIAL_NUMBER_UUID -> {
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_MODEL_NUMBER_UUID -> {
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_FIRMWARE_REVISION_UUID -> {
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_HARDWARE_REVISION_UUID -> {
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_TIME_UUID -> {
                timeCharacteristic = characteristic
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_ACTIVITY_UUID -> {
                // processCharacteristicResponse runs on the discovered object before any read, so
                // the UUID counts as ready at once. Its value is parsed only if one is already
                // cached.
                processCharacteristicResponse(characteristic)
                notificationCharacteristics.add(characteristic)
                Flowable.just(characteristic)
            }
            CHARACTERISTIC_STATE_UUID -> {
                statusCharacteristic = characteristic
                processCharacteristicResponse(characteristic)
                notificationCharacteristics.add(characteristic)
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_CHARGING_UUID -> {
                processCharacteristicResponse(characteristic)
                notificationCharacteristics.add(characteristic)
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_BATTERY_LEVEL_UUID -> {
                processCharacteristicResponse(characteristic)
                notificationCharacteristics.add(characteristic)
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_COMMS_FREQ_UUID -> {
                commsFrequencyCharacteristic = characteristic
                processCharacteristicResponse(characteristic)
                bleDevice.readCharacteristic(characteristic).toFlowable()
            }
            CHARACTERISTIC_LED_VIBRATION_UUID -> {
                ledVibrationCharacteristic = characteristic
                processCharacteristicResponse(characteristic)
                Flowable.just(characteristic)
            }
            CHARACTERISTIC_ACCEL_SENSITIVITY_UUID -> {
                accelSensitivityCharacteristic = characteristic
                processCharacteristicResponse(characteristic)
                Flowable.just(characteristic)
            }
            CHARACTERISTIC_UPGRADE_UUID -> {
                upgradeCharacteristic = characteristic
                processCharacteristicResponse(characteristic)
                Flowable.just(characteristic)
            }
            else -> Flowable.empty()
        }
    }

    /**
     * Records the UUID, parses its value into the matching field, then rechecks readiness. The
     * UUID is recorded even when the value is null or unparsed, so readiness means each required
     * characteristic was processed, not that it held a value.
     */
    private fun processCharacteristicResponse(characteristic: BluetoothGattCharacteristic) {
        Timber.v("Processing characteristic: ${characteristic.uuid}")
        readyCharacteristics.add(characteristic.uuid)

        when (characteristic.uuid) {
            // Standard device information characteristics
            CHARACTERISTIC_SERIAL_NUMBER_UUID -> {
                serialNumber = characteristic.getStringValue(0)
            }
            CHARACTERISTIC_MODEL_NUMBER_UUID -> {
                modelNumber = characteristic.getStringValue(0)
            }
            CHARACTERISTIC_FIRMWARE_REVISION_UUID -> {
                firmwareRevision = characteristic.getStringValue(0)
            }
            CHARACTERISTIC_HARDWARE_REVISION_UUID -> {
                hardwareRevision = characteristic.getStringValue(0)
            }

            // Norlero characteristics
            CHARACTERISTIC_TIME_UUID -> {
                connectDate = Date()
                // Reads an unsigned 32-bit little-endian band timestamp from offset 0. If there is
                // no value, getIntValue gives null and the !! throws.
                bandTS = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0).toLong()
                bandUpTime = bandTS!!
            }

            CHARACTERISTIC_ACTIVITY_UUID -> {
                // Local copies allow smart casts. Records arriving before the time characteristic
                // has been processed are dropped.
                val connectDate = connectDate
                val bandTS = bandTS
                if (characteristic.value != null && connectDate != null && bandTS != null) {
                    val value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)
                    val dateTS = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4)
                    // Treats band timestamps as seconds and adds the elapsed seconds to the phone
                    // time at connection. With bandTS 5000 and a record stamped 5060, the date is
                    // connectDate plus 60,000 ms.
                    val date = Date(connectDate.time + 1000 * (dateTS - bandTS))

                    bandUpTime = dateTS.toLong()

                    activityValueProcessor.offer(value to date)
                }
            }

            CHARACTERISTIC_CHARGING_UUID -> {
                if (characteristic.value != null) {
                    val status: Int? = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    // Any nonzero first byte counts as charging.
                    this.isCharging = status != 0
                }
            }

            CHARACTERISTIC_BATTERY_LEVEL_UUID -> {
                if (characteristic.value != null) {
                    val level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    this.batteryLevel = level
                }
            }

            CHARACTERISTIC_STATE_UUID -> {
                if (characteristic.value != null) {
                    val state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    // Goes through the lastState setter, which emits only on change.
                    this.lastState = state
                }
            }

            CHARACTERISTIC_COMMS_FREQ_UUID -> {
                if (characteristic.value != null) {
                    val commsFreq = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                    this.commsFreq = commsFreq
                }
            }
        }

        checkIfCharacteristicsAreReady()
    }

    /**
     * Will be ready when given all the appropriate characteristics.
     * If complete setup - requires all setup characteristics, otherwise just the read-data-only characteristics
     */
    private fun checkIfCharacteristicsAreReady() {
        // Once ready, later calls do nothing, so true is offered at most once per setup. In
        // read-data-only mode, five of the six required UUIDs give an intersection of size 5 and
        // nothing is sent; the sixth makes it 6 and offers true.
        if (!isReady) {

            val checkCharacteristics = if (readyCheckModeAllCharacteristics) REQUIRED_CHARACTERISTICS_COMPLETE else REQUIRED_CHARACTERISTICS_READ_DATA_ONLY

            val intersection = this.readyCharacteristics intersect checkCharacteristics
            if (intersection.size == checkCharacteristics.size) {
                Timber.d("Device $bleDevice is ready")
                isReady = true
                bandReadyObservable.offer(isReady)
            }
        }
    }

    /**
     * Vibrate the band to indicate a pair completed.
     */
    fun vibratePairCompleted() {
        if (!isConnected) return

        // Singles.zip subscribes to both writes and logs once both succeed, or logs the first
        // error. The method returns silently when not connected or before setup has found the
        // characteristic.
        ledVibrationCharacteristic?.let {
            val vibHex = bleDevice.writeCharacteristic(it, byteArrayOf())
            val vibHex2 = bleDevice.writeCharacteristic(it, byteArrayOf())

            Singles.zip(vibHex, vibHex2)
                    .subscribe(
                            { Timber.d("Vibrating for pairing") },
                            { Timber.e(it) })
        }
    }

    fun buzz(times: Int) {
        if (!isConnected) return

        // Does nothing when not connected or before setup has found the LED and vibration
        // characteristic.
        ledVibrationCharacteristic?.let {

            val bytes = byteArrayOf()
            bleDevice.writeCharacteristic(it, bytes)
                    .subscribe(
                            { Timber.d("Vibrating") },
                            { Timber.e(it) }
                    )

        }
    }

    fun blinkLed(times: Int, color: BandLEDColor = BandLEDColor.PURPLE) {
        if (!isConnected) return

        ledVibrationCharacteristic?.let {

            // The first byte is the colour and the second is the blink count truncated to a byte,
            // so 256 sends 0. The remaining bytes are a fixed pattern.
            val bytes = byteArrayOf(color.byte, times.toByte(), 0, 0x02, 0, 0x02)
            bleDevice.writeCharacteristic(it, bytes)
                    .subscribe(
                            { Timber.d("Blinking")  },
                            { Timber.e(it) }
                    )

        }
    }

    fun buzzBlink() {
        // The two writes start back to back without waiting for each other.
        buzz(3)
        blinkLed(5, BandLEDColor.PURPLE)
    }

    fun setCommsFrequency(frequency: Int): Single<out BluetoothGattCharacteristic?> {
        // Writes only when connected, with a frequency from 0 to 300 inclusive and a saved
        // characteristic. Otherwise nothing is written: the Single emits the saved characteristic
        // unchanged, or fails with BLEDeviceNotConnectedException when there is none.
        return if (isConnected && (0..300).contains(frequency) && commsFrequencyCharacteristic != null) {
            // Interpret the frequency as a 16 bit little endian integer
            // Pad 0x00 to pad out to 4 bytes
            val bytes = byteArrayOf(frequency.toByte(), (frequency shr 8).toByte(), 0, 0)
            // For example, 300 is 0x012C and is sent as 0x2C, 0x01, 0x00, 0x00.
            bleDevice.writeCharacteristic(commsFrequencyCharacteristic!!, bytes)
        } else {
            commsFrequencyCharacteristic?.let { Single.just(it) } ?: Single.error(BLEDeviceNotConnectedException())
        }
    }

    /**
     * Set the accelerometer sensitivity of the band.
     *
     * @param sensitivity: The sensitivity level; its value is multiplied by 1024 before being sent
     */
    fun setAccelSensitivity(sensitivity: BandAccelSensitivity) {
        if (!isConnected) return

        accelSensitivityCharacteristic?.let {
            // A value of 2 gives 2048, whose little-endian bytes are 0x00, 0x08, 0x00, 0x00, and
            // only the first two are kept. Products of 65536 or more lose their high bytes.
            val multiplierBytes = ByteBuffer.allocate(Integer.SIZE / 8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(sensitivity.value * 1024)
                    .array() // 4 bytes

            // Set static bytes for accelerometer - 0xf1 0x01
            var bytes = byteArrayOf(0xf1.toByte(), 0x01)

            // 0xf1, 0x01, X, X where XX are the two low bytes of the multiplier
            bytes += multiplierBytes.take(2)

            // Failures are only logged. Nothing is sent when not connected or when the
            // characteristic was not found.
            bleDevice.writeCharacteristic(it, bytes)
                    .subscribe(
                            { },
                            { e -> Timber.e(e) }
                    )
        }
    }

    /**
     * Clear the Norlero status i.e. the alert characteristic
     */
    fun clearAlert() {
        statusCharacteristic?.let {
            // Writes only when the last parsed state is nonzero.
            if (lastState != 0) {
                bleDevice.writeCharacteristic(it, byteArrayOf())
            }
        }
    }

    /**
     * @return equivalent to the DFU state. 1 indicates ready to receive update file.
     */
    private fun checkDFUState(): Single<Int> {
        // -1 when not connected or when the upgrade characteristic was not found. isReadyForUpdate
        // treats that as not ready.
        if (!isConnected) return Single.just(-1)

        return upgradeCharacteristic?.let {
            // Write 0xae00 to invoke DFU state response
            val requestDFUBytes = byteArrayOf(0x00.toByte(), 0xae.toByte())
            // The result is the first two bytes of the characteristic returned by the write, read
            // as unsigned 16-bit little endian.
            bleDevice.writeCharacteristic(it, requestDFUBytes)
                    .map { it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) }
        } ?: Single.just(-1)
    }

    /**
     * @return equivalent to the DFU unlocked state. 0 indicates ready to receive update file.
     */
    private fun unlockDFU(): Single<Int> {
        // -1 when not connected or when the upgrade characteristic is missing. openDFUMode then
        // gives false.
        if (!isConnected) return Single.just(-1)

        return upgradeCharacteristic?.let {
            // Write 0xd7 0xae
            val dfuUnlockBytes = byteArrayOf(0xd7.toByte(), 0xae.toByte())
            bleDevice.writeCharacteristic(it, dfuUnlockBytes)
                    .map { it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) }
        } ?: Single.just(-1)
    }

    val isConnected: Boolean
        get() {
            return connectionState == BLEConnectionState.CONNECTED
        }

    fun isReadyForUpdate(): Single<Boolean> {
        // True only for DFU state 1 with a band battery of at least 50 and a phone battery of at
        // least 25. State 1, band 60 and phone 20 gives false and logs only the phone warning.
        // batteryLevel stays -1 until a level arrives, which fails the band check.
        return checkDFUState().flatMap {
            val phoneBatteryLevel = deviceBatteryMonitor.batteryLevel

            when {
                it == 1 && batteryLevel >= 50 && phoneBatteryLevel >= 25 -> {
                    Timber.i("Band is READY for FW update")
                    Single.just(true)
                }
                else -> {
                    if (it != 1) Timber.e("Band is NOT READY for update: Band responded with update error.")
                    if (batteryLevel < 50) Timber.e("Band is NOT READY for update: Band battery low")
                    if (phoneBatteryLevel < 25) Timber.e("Upgrade waring Phone battery low. level: $phoneBatteryLevel")
                    Single.just(false)
                }
            }
        }
    }

    fun openDFUMode(): Single<Boolean> {
        // True only when the unlock reply is 0. The -1 returned when the connection or
        // characteristic is missing gives false.
        return unlockDFU().map { it == 0 }
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hash both use only the address, so two instances for the same band are
        // equal. A null or non-band argument yields a null address and is never equal.
        return this.address == (other as? BandDevice)?.address
    }

    override fun hashCode(): Int {
        return this.address.hashCode()
    }

    override fun toString(): String {
        return "Band | UBIN: $friendlyName | Serial: $serialNumber | MAC: ${this.address}"
    }
}
