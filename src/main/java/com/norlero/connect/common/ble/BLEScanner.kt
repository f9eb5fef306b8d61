package com.norlero.connect.common.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

import timber.log.Timber

import java.util.UUID

/**
 * Low energy scanner.
 */
class BLEScanner(val adapter: BluetoothAdapter) {

    /**
     * share() runs one scan for all subscribers; it starts with the first subscription and stops
     * after the last is disposed.
     */
    private val scanSubject: Flowable<BLEScanResult> = getScanObservable().share()
    var scanning: Boolean = false
        private set
    private var uuids: Array<out UUID> = emptyArray()

    /**
     * Start scanning for device containing [uuids]. This is a hot observable, the scan starts only when you subscribe,
     * and can be later terminated by disposing the subscription.
     *
     * @param uuids UUIDs to scan for.
     * @return Flowable of scan results; disposing its subscription terminates the scan.
     */
    fun scan(uuids: Array<out UUID>): Flowable<BLEScanResult> {
        // The shared scan reads these UUIDs only when it starts, so a change while it is already
        // running has no effect until it restarts.
        this.uuids = uuids
        return scanSubject
    }

    /**
     * Observable that runs a scan.
     */
    private fun getScanObservable(): Flowable<BLEScanResult> = Flowable.create<BLEScanResult>({ emitter ->
        // For writing to the log
        val notifiedMacs = hashMapOf<String, Unit>()

        fun emitResult(result: ScanResult) {
            val mac = result.device.address
            if (notifiedMacs[mac] == null) {
                Timber.d("Discovered device ${result.device.address}")
                notifiedMacs[mac] = Unit
            }

            emitter.onNext(BLEScanResult(
                    result.device,
                    result.rssi,
                    extractManufacturerData(result.scanRecord.bytes)))
        }

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                emitResult(result)
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                results.forEach(::emitResult)
                // A batch delivery ends the stream after its results are emitted.
                emitter.onComplete()
            }

            override fun onScanFailed(errorCode: Int) {
                // This is chained to everything else so this will be emitted to the rest of the reactive chain.
                emitter.tryOnError(BLEScanException(errorCode))
            }
        }

        val scanner = adapter.bluetoothLeScanner
        // BUFFER keeps every result not yet consumed, with no upper limit.
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanFilters = uuids
                .map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }

        // Ensure that scanner is stopped on unsubscription.
        emitter.setCancellable {
            Timber.d("Stopping scan")
            // The adapter must be enabled to stop the scan; scanning is reset either way.
            if (adapter.isEnabled) {
                scanner.stopScan(scanCallback)
            }
            scanning = false
        }

        Timber.d("Starting scan")
        scanner.startScan(scanFilters, scanSettings, scanCallback)
        scanning = true
    }, BackpressureStrategy.BUFFER)


    internal fun extractManufacturerData(scanRecord: ByteArray): ByteArray {
        // Needs at least 38 bytes to read indices 30 to 37, which is 8 bytes.
        if (scanRecord.size > 37) {
            val data = (30..37).map { scanRecord[it] }.toByteArray()
            // If the signed bytes sum to zero, an empty array is returned.
            if (data.sum() != 0) {
                return data
            }
        }
        return ByteArray(0)
    }
}
