/*
 * Discovers, registers and keeps a connection to a band over BLE, and looks up each band's
 * friendly name through Harrier. Scanning yields a growing list of bands, reading a serial either
 * from advertising data or by connecting and running setup. Registering connects, runs setup and
 * stores the band both in pairedBand and in Persistency. When this is a wearer profile, init
 * starts two subscriptions. One reconnects to the stored address while Bluetooth is on and no band
 * is paired; the other clears pairedBand on the first disconnection. Every change to pairedBand
 * goes through its setter, which feeds pairedBandProcessor, and both subscriptions react to it.
 */
package com.norlero.connect.features.band

import android.content.Context
import android.os.SystemClock
import com.norlero.connect.common.ble.BLEConnectionState
import com.norlero.connect.common.ble.BLEDevice
import com.norlero.connect.common.ble.BLEManager
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.prefs.asFlowable
import com.norlero.connect.common.util.AppState
import com.norlero.connect.common.util.Optional
import com.norlero.connect.common.util.ignoreErrors
import com.norlero.connect.common.util.retryWithDelay
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

class BandManager(val context: Context) {

    private val bleManager = BLEManager(context)

    var pairedBand: BandDevice? = null
        /**
         * Only a real change is pushed to the processor, so assigning the same band again does not
         * restart anything downstream. The setter is synchronized because it is called from
         * several Rx threads.
         */
        @Synchronized
        internal set(value) {
            if (field != value) {
                field = value
                pairedBandProcessor.offer(Optional.from(value))
            }
        }

    /**
     * A BehaviorProcessor replays its latest value to late subscribers. Until the setter first
     * runs it holds no value, which is why subscribeToPairedBand starts the paired state with
     * false.
     */
    private val pairedBandProcessor: BehaviorProcessor<Optional<BandDevice>> = BehaviorProcessor.create()
    val pairedBandFlowable: BehaviorProcessor<Optional<BandDevice>>
        get() = pairedBandProcessor

    /**
     * Elapsed-realtime millis of the last "failed many times" status update; null until one has
     * been sent. It is used with the 10-minute interval below to throttle those updates.
     */
    private var lastConnAttemptStatusUpdateTime: Long? = null
    private val minConnAttemptStatusUpdateInterval = TimeUnit.MINUTES.toMillis(10)

    /**
     * The result is a running list keyed by address. A band can be emitted several times, for
     * example before and after its friendly name is found, and each emission replaces the earlier
     * entry.
     */
    fun scan(): Flowable<List<BandDevice>> {
        return bleManager.scan(BandDevice.SERVICE_NORLERO_UUID)
            .retryWhen { it.delay(5, TimeUnit.SECONDS) }
            .distinct()
            .flatMapMaybe {
                val device = BLEDevice(it.bluetoothDevice)

                when {
                    it.manufacturerData.isNotEmpty() -> {
                        // The manufacturer bytes are reversed and written as two-digit uppercase
                        // hex. For example, bytes 0x01, 0xAB give "AB01".
                        val serial = it.manufacturerData.reversedArray().joinToString("") { "%02X".format(it) }
                        val band = BandDevice(device, serialNumber = serial)
                        Timber.d("Serial found in manufacturer data for $band")
                        return@flatMapMaybe Maybe.just(band)
                    }
                    else -> {
                        val band = BandDevice(device)
                        Timber.d("Manufacturer data empty, need to connect to $band")
                        // Without manufacturer data, the serial can only be read by connecting and
                        // running setup. Up to 3 retries, 1 second apart. A band that still fails
                        // is dropped, and its link released, so the scan goes on.
                        return@flatMapMaybe connect(band, false)
                            .flatMap { device -> device.setupBand(true) }
                            .filter { it }
                            .map { band }
                            .doOnSuccess { Timber.d("Found serial number after setup for $band") }
                            .retryWithDelay(3, 1, TimeUnit.SECONDS)
                            .onErrorComplete()
                            .doOnComplete { band.disconnect() }
                    }
                }
            }.flatMap { band ->
                if (!isPairedBand(band)) {
                    // A band that is not the paired one is disconnected as soon as its serial is
                    // known, so the scan does not keep links open. The paired band's link is left
                    // alone.
                    band.disconnect()
                }

                // The band is shown at once, then again after the name lookup. A failed lookup
                // drops only the second emission, because ignoreErrors ends that branch quietly.
                val immediate = Flowable.just(band)
                val deferred = checkUbin(band)
                        .doOnError { Timber.d("Could not retrieve friendly name") }
                        .andThen(Flowable.just(band))
                        .doOnNext { Timber.d("Found UBIN for $band") }
                        .ignoreErrors()
                Flowable.merge(immediate, deferred)
            }.scan(listOf()) { list: List<BandDevice>, band: BandDevice ->
                val existingBandIndex = list.indexOfFirst { it.address == band.address }
                // Replacing in place keeps the list order stable. For example, [A, B] followed by
                // an update of B gives [A, B'], while a new C gives [A, B, C].
                when (existingBandIndex) {
                    -1 -> list + band
                    else -> list.toMutableList().apply { set(existingBandIndex, band) }
                }
            }
    }

    /**
     * Fails with BandNotReadyException when no serial is known yet. It looks up the name only when
     * friendlyName is null and stores the result on the band itself, so a second call completes at
     * once.
     */
    internal fun checkUbin(device: BandDevice): Completable {
        device.serialNumber?.let { serial ->
            return when (device.friendlyName) {
                null ->
                    Harrier.ubinLookup(serial)
                            .doOnSuccess { device.friendlyName = it.result.ubin }
                            .ignoreElement()
                else -> Completable.complete()
            }
        } ?: run {
            return Completable.error(BandNotReadyException(device))
        }
    }

    /**
     * Connects to and sets up the given band, then stores it as the paired band.
     * A [timeout] > 0 limits the time allowed for connecting.
     */
    fun register(
        band: BandDevice,
        timeout: Long = 0,
        unit: TimeUnit = TimeUnit.SECONDS
    ): Single<BandDevice> {
        // The connect chain is subscribed right here, not when the caller subscribes. The subject
        // carries the outcome, and onErrorComplete below only stops the error from also reaching
        // subscribe() without a handler.
        val result = SingleSubject.create<BandDevice>()
        connect(band, false, true).let {
            when {
                timeout > 0 -> it.timeout(
                    timeout, unit,
                    Single.error(BandTimeoutOnRegister())
                )
                else -> it
            }
        }
            .doOnSuccess {
                // Setting pairedBand first emits the band to pairedBandFlowable. This stops the
                // background search and arms the disconnection watcher.
                pairedBand = band
                band.vibratePairCompleted()

                val accelSensitivityValue = BandAccelSensitivity.fromValue(Persistency.fallSensitivity)
                band.setAccelSensitivity(accelSensitivityValue)
                Persistency.setBandData(band)

                result.onSuccess(band)
            }
            .doOnError { error ->
                if (error is BandTimeoutOnRegister) {
                    Timber.w(error, "Timeout while registering to band $band")
                    // Only a timeout also clears the stored data and any paired band. Other errors
                    // just drop this band's link.
                    unregister()
                }
                band.disconnect()
                result.onError(error)
            }
            .ignoreElement()
            .onErrorComplete()
            .subscribe()

        return result
    }

    /**
     * Unregisters the paired band.
     */
    fun unregister() {
        // Stored data is cleared before pairedBand becomes null. Its null emission then finds no
        // address, so shouldLookForBand stays false and no reconnection starts.
        Persistency.setBandData(null)
        pairedBand?.disconnect()
        pairedBand = null
    }

    /**
     * Connect will attempt to connect to the given band directly.
     * @param device the band device to connect to.
     * @param autoConnect passed on to the BLE connection.
     * @param setup If [setup] is true, then we run a setup configuration after we connect with
     * the band.
     */
    private fun connect(device: BandDevice, autoConnect: Boolean, setup: Boolean = false): Single<BandDevice> {

        // Waits for the first CONNECTED state. If the state stream ends before that, firstOrError
        // fails with NoSuchElementException.
        return device.bleDevice.connect(bleManager.connector, autoConnect)
                .doOnSubscribe { Timber.d("Connecting to $device with autoConnect=$autoConnect, setup=$setup") }
                .filter { it == BLEConnectionState.CONNECTED }
                .firstOrError()
                .map { device }
                .flatMap { band ->
                    if (setup) {
                        // Setup that reports false is turned into an error, so callers such as
                        // register and the retries see a failure, not a band.
                        band.setupBand(false)
                                .doOnSuccess { if (!it) throw Exception("Band not configured") }
                                .map { band }
                    }
                    else {
                        Single.just(band)
                    }
                }
    }

    private fun subscribeToPairedBand() {
        // Because the key is !shouldLookForBand, only flips between looking and not looking pass
        // on. A new address that arrives while already looking does not restart the search.
        Flowables.combineLatest(
                AppState.bluetoothRelay,
                pairedBandFlowable
                        .map { it is Optional.Some }
                        .startWith(false)
                        .distinctUntilChanged(),
                Persistency.rxBandAddress.asFlowable()
        )
                .observeOn(Schedulers.io())
                .map { (btEnabled, isPaired, address) -> PairData(btEnabled, isPaired, address) }
                .distinctUntilChanged { it ->
                    !it.shouldLookForBand
                }
                .switchMap { data ->
                    if (!data.shouldLookForBand) {
                        // switchMap disposes the previous inner chain, so an empty stream here
                        // stops any search or connection already in progress.
                        return@switchMap Flowable.empty<BandDevice>()
                    }

                    // Counts consecutive failures within one search. Each retry increments it, and
                    // a successful connection resets it to 0.
                    var connAttempts = 0

                    // The first foreground value passes at once. Later changes must stay the same
                    // for 30 seconds, so quick app switches do not cancel a connection attempt.
                    AppState.foregroundRelay
                            .skip(1)
                            .debounce(30, TimeUnit.SECONDS)
                            .startWith(AppState.foregroundRelay.take(1))
                            .distinctUntilChanged()
                            .switchMap { foreground ->
                                when (foreground) {
                                    // In the foreground a scan is used; in the background, an
                                    // autoconnect that can wait for hours.
                                    true -> connectToBandScanning(data.address)
                                    else -> connectToBandAutoconnect(data.address)
                                }
                                        .toFlowable()
                                        .retryWhen { it ->
                                            it.doOnNext { error ->
                                                checkConnectionAttempts(connAttempts++, error)
                                            }
                                                    .delay(3, TimeUnit.SECONDS)
                                        }
                                        .doOnNext { band ->
                                            connAttempts = 0

                                            // A missing friendly name is filled from the stored
                                            // UBIN first. Only if none is stored is it looked up,
                                            // and the result is then saved for later connections.
                                            if (band.friendlyName == null) {
                                                band.friendlyName = Persistency.bandUbin
                                                if (band.friendlyName == null) {
                                                    checkUbin(band)
                                                            .doOnComplete { Persistency.bandUbin = band.friendlyName }
                                                            .onErrorComplete()
                                                            .subscribe()
                                                }
                                            }

                                            Timber.d("Connected to $band")
                                            // Making the band paired flips isPaired. The outer
                                            // combineLatest then stops looking, and switchMap
                                            // disposes this chain.
                                            pairedBand = band
                                        }
                            }
                }
                .ignoreElements()
                .subscribe()

        // Clears pairedBand on the first Bluetooth-off event or the first DISCONNECTED state of
        // the paired band, whichever comes first.
        pairedBandFlowable
                .switchMap { band ->
                    when (band) {
                        is Optional.Some -> {
                            // An error on the connection-state stream counts as a disconnection,
                            // so pairedBand is still cleared.
                            Flowable.merge(
                                AppState.bluetoothRelay.filter { it == false },
                                band.value.bleDevice.connectionStateFlowable.onErrorReturn { BLEConnectionState.DISCONNECTED }.filter { it == BLEConnectionState.DISCONNECTED }
                            )
                                    .take(1) // Only the first disconnection is needed.
                                    .doOnTerminate {
                                        Timber.d("Lost connection with $pairedBand")
                                        // Setting null emits "not paired", which restarts the
                                        // search if Bluetooth is on and an address is stored.
                                        pairedBand = null
                                    }
                                    .ignoreErrors()
                        }
                        else -> {
                            Flowable.empty<Any>()
                        }
                    }
                }
                .ignoreElements()
                .subscribe()
    }

    /**
     * Returns a Single that will attempt to connect to the given band with the auto connect method.
     */
    internal fun connectToBandAutoconnect(address: String): Single<BandDevice> {
        // defer resolves the device again on each subscription, so every retry builds a new
        // BandDevice. A null device fails inside defer and arrives as an error.
        return Single.defer {
            val bluetoothDevice = bleManager.getRemoteDevice(address)!!
            val band = BandDevice(BLEDevice(bluetoothDevice))

            // After 2 hours without a connection, the error becomes BandNotFoundForALongPeriod and
            // a status update is sent. The retry in subscribeToPairedBand then starts over.
            connect(band, autoConnect = true, setup = true)
                    .timeout(2, TimeUnit.HOURS, Single.error(BandNotFoundForALongPeriod()))
                    .doOnSubscribe { Timber.d("Trying connection with the autoconnect method...") }
                    .doOnError { throwable ->
                        Timber.e("Autoconnect error: $throwable")
                        band.disconnect()
                        if (throwable is BandNotFoundForALongPeriod) {
                            Harrier.statusUpdate(StatusUpdateType.BandNotFoundForALongPeriod)
                                    .ignoreElement()
                                    .onErrorComplete()
                                    .subscribe()
                        }
                    }
        }
    }

    /**
     * Scans for the band with the given address and connects to it, failing if the band is not
     * found within 30 seconds or the connection does not complete within 15 seconds.
     */
    internal fun connectToBandScanning(address: String): Single<BandDevice> {
        // defer starts a new scan on each subscription, including retries.
        val scanForBand = Flowable.defer { bleManager.scan(BandDevice.SERVICE_NORLERO_UUID) }
                .doOnSubscribe {
                    Timber.d("Trying connection with the scanning method...")
                }
                .distinct()
                .filter { it.bluetoothDevice.address == address }
                .map { BandDevice(BLEDevice(it.bluetoothDevice)) }
                .firstOrError()

        // Two separate limits apply: 30 seconds to see the address in a scan, then 15 seconds to
        // connect and run setup. A failed connection drops the band's link.
        return scanForBand
                .timeout(30, TimeUnit.SECONDS)
                .flatMap { band ->
                    connect(band, false, true)
                            .timeout(15, TimeUnit.SECONDS)
                            .doOnError {
                                band.disconnect()
                            }
                }
                .doOnError { error -> Timber.w("Connect scanning error: $error") }
    }

    /**
     * connAttempts is the number of earlier failures, so the 4th consecutive failure (value 3) is
     * the first that can report. After a report at time t, the next one needs an elapsed time
     * above t + 600000 ms.
     */
    internal fun checkConnectionAttempts(connAttempts: Int, error: Throwable) {
        val currentTime = SystemClock.elapsedRealtime()

        if (connAttempts >= 3 && (lastConnAttemptStatusUpdateTime == null ||
                        (currentTime - lastConnAttemptStatusUpdateTime!!) > minConnAttemptStatusUpdateInterval)) {
            lastConnAttemptStatusUpdateTime = currentTime
            Harrier.statusUpdate(StatusUpdateType.BandConnectionFailedManyTimes, notes = error.message)
                    .ignoreElement()
                    .onErrorComplete()
                    .subscribe()
        }
    }

    /**
     * All four stored fields are written or cleared together, so the stored address, serial, UBIN
     * and firmware always describe the same band.
     */
    private fun Persistency.setBandData(bandDevice: BandDevice?) {
        if (bandDevice == null) {
            bandAddress = null
            bandSerial = null
            bandUbin = null
            bandFirmware = null
        } else {
            bandAddress = bandDevice.address
            bandSerial = bandDevice.serialNumber
            bandUbin = bandDevice.friendlyName
            bandFirmware = bandDevice.firmwareRevision
        }
    }

    /**
     * Runs after the property initializers declared above it, which subscribeToPairedBand and
     * checkConnectionAttempts rely on.
     */
    init {
        if (Persistency.isWearerProfile) // Don't subscribe if this is a caregiver profile.
        {
            subscribeToPairedBand()
            BandService.start(context)
        }
    }

    private fun isPairedBand(bandDevice: BandDevice): Boolean {
        // A band with no serial never counts as paired, even when no serial is stored.
        return bandDevice.serialNumber != null && bandDevice.serialNumber == Persistency.bandSerial
    }

    val isBluetoothEnabled: Boolean
        get() {
            return AppState.hasBluetooth
        }

    val bluetoothState: String get() {
        return if (isBluetoothEnabled) "On" else "Off"
    }

    fun enableBluetooth() {
        // Does nothing when the adapter is null.
        bleManager.adapter?.enable()
    }
}
