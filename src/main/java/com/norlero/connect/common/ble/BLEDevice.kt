/*
 * Wraps one Android Bluetooth device as a reactive GATT client by turning the platform's GATT
 * callbacks into RxJava streams. Connection changes go to connectionStateProcessor and the
 * connectionState field, discovered services go to servicesDiscoveredObservable, and read, write,
 * notification and descriptor results all go to the shared characteristicChangedObservable. Read,
 * write and notify requests are queued as commands on bleGattCommandQueue, which the callback
 * starts on connection and stops on disconnection. Each request returns a receiver, filtered to
 * its characteristic, that waits up to three seconds for the matching callback. Call connect first
 * and discoverServices next, since getCharacteristic only searches services the GATT client
 * already holds.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

import com.crashlytics.android.Crashlytics

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor

import java.util.UUID
import java.util.concurrent.TimeUnit

import timber.log.Timber

class BLEDevice(private val bluetoothDevice: BluetoothDevice) : BluetoothStateDelegate {
    companion object {
        /**
         * The standard Bluetooth Client Characteristic Configuration descriptor UUID.
         */
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Connection-change status codes are checked against this value to close the client and
         * report the error.
         */
        const val CONNECTION_GATT_ERROR = 133
    }

    var rssi: Int = 0
    private var gatt: BluetoothGatt? = null
    /**
     * Replaced on every connect, so a flow taken from an earlier connection never sees later
     * states.
     */
    private var connectionStateProcessor = BehaviorProcessor.create<BLEConnectionState>()
    var servicesDiscoveredObservable: BehaviorProcessor<List<BluetoothGattService>> = BehaviorProcessor.create()
    var characteristicChangedObservable: PublishProcessor<BluetoothGattCharacteristic> = PublishProcessor.create()
    var connectionState: BLEConnectionState = BLEConnectionState.DISCONNECTED
        private set
    val address = bluetoothDevice.address
    var bleGattCommandQueue: BLEGattCommandQueue = BLEGattCommandQueue()

    /**
     * The device registers itself with the broadcaster so that onBluetoothDisabled reaches it.
     */
    init {
        BluetoothStateBroadcaster.addDelegate(this)
    }

    val connectionStateFlowable: Flowable<BLEConnectionState>
        get() {
            return connectionStateProcessor
        }

    fun getServices(): List<BluetoothGattService> {
        return gatt?.services ?: emptyList()
    }

    /**
     * Repeated calls while connecting or connected return the current processor rather than
     * opening a second connection.
     */
    fun connect(connector: BLEConnectionCompat, autoConnect: Boolean): Flowable<BLEConnectionState> {
        if (connectionState != BLEConnectionState.DISCONNECTED) {
            return connectionStateProcessor
        }
        // The default value means a new subscriber first sees DISCONNECTED replayed, then the
        // states the callback offers.
        connectionStateProcessor = BehaviorProcessor.createDefault(BLEConnectionState.DISCONNECTED)
        // Connecting until the state callback reports, so a second connect meanwhile opens no
        // second GATT client
        connectionState = BLEConnectionState.CONNECTING
        gatt = connector.connectGatt(bluetoothDevice, autoConnect, gattCallback)
        // Only a subscriber that receives an error from this flow triggers disconnect. Errors
        // arrive from the callback's non-success branch, for example status 133 with
        // STATE_DISCONNECTED.
        return connectionStateProcessor.doOnError { disconnect() }
    }

    /**
     * Drops the GATT reference first, so later requests fail with BLEDeviceNotConnectedException.
     * The DISCONNECTED state is emitted only when the state actually changes, so repeated calls
     * emit nothing.
     */
    fun disconnect() {
        gatt?.let {
            it.disconnect()
            gatt = null
        }
        if (connectionState != BLEConnectionState.DISCONNECTED) {
            connectionState = BLEConnectionState.DISCONNECTED
            connectionStateProcessor.onNext(connectionState)
        }
    }

    fun discoverServices(): Single<List<BluetoothGattService>> {
        // A fresh processor per call means a result from an earlier discovery is never replayed to
        // this caller.
        servicesDiscoveredObservable = BehaviorProcessor.create()
        val services = gatt?.services
        // Cached services return at once. Otherwise the caller waits for the first
        // onServicesDiscovered value. A failed discovery completes the processor empty, so
        // singleOrError signals NoSuchElementException.
        return if (services.isNullOrEmpty()) {
            gatt?.discoverServices()
            servicesDiscoveredObservable.take(1).singleOrError()
        } else {
            Single.just(services)
        }
    }

    fun getCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothGattCharacteristic? {
        val gatt = gatt ?: return null
        // Takes the first service and then the first characteristic whose UUID matches. The result
        // is null if there is no client, no such service or no such characteristic.
        return gatt.services?.firstOrNull { it.uuid == serviceUUID }?.characteristics?.firstOrNull {
            it.uuid == characteristicUUID
        }
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Single<BluetoothGattCharacteristic> {
        if (gatt == null) {
            return Single.error(BLEDeviceNotConnectedException())
        }
        // The receiver is bound to the processor current at this moment. If a reconnect completes
        // that processor, the Single ends empty and singleOrError fails with
        // NoSuchElementException. Otherwise it fails with a TimeoutException after three seconds
        // without a match.
        val receiver = characteristicChangedObservable.filter { it == characteristic }.take(1)
            .timeout(3, TimeUnit.SECONDS).singleOrError()

        // The command gets the same receiver the caller gets, so the queue can observe the result
        // of its own request.
        bleGattCommandQueue.enqueue(BLECharReadCommand(gatt!!, characteristic, receiver))

        return receiver
    }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray): Single<BluetoothGattCharacteristic> {
        if (gatt == null) {
            return Single.error(BLEDeviceNotConnectedException())
        }
        val receiver = characteristicChangedObservable.filter { it == characteristic }.take(1)
                .timeout(3, TimeUnit.SECONDS).singleOrError()

        bleGattCommandQueue.enqueue(BLECharWriteCommand(gatt!!, characteristic, value, receiver))

        return receiver
    }

    fun startNotifyingCharacteristic(characteristic: BluetoothGattCharacteristic): Flowable<BluetoothGattCharacteristic> {
        if (gatt == null) {
            return Flowable.error(BLEDeviceNotConnectedException())
        }
        // Unlike read and write, this stays a Flowable. It yields at most one matching item and
        // completes; it is not a stream of later notifications.
        val receiver = characteristicChangedObservable.filter { it == characteristic }.take(1).timeout(3, TimeUnit.SECONDS)

        bleGattCommandQueue.enqueue(BLECharSetNotifyingCommand(gatt!!, characteristic, true, receiver))

        return receiver
    }

    fun stopNotifyingCharacteristic(characteristic: BluetoothGattCharacteristic): Flowable<BluetoothGattCharacteristic> {
        if (gatt == null) {
            return Flowable.error(BLEDeviceNotConnectedException())
        }
        val receiver = characteristicChangedObservable.filter { it == characteristic }.take(1).timeout(3, TimeUnit.SECONDS)

        bleGattCommandQueue.enqueue(BLECharSetNotifyingCommand(gatt!!, characteristic, false, receiver))

        return receiver
    }

    val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Timber.d("${bluetoothDevice.address} state $newState, status $status")

            // A disconnect or status 133 closes the client. Closing happens before the status
            // branches below, so every later branch sees an already closed client in those cases.
            if (newState == BluetoothProfile.STATE_DISCONNECTED || status == CONNECTION_GATT_ERROR) {
                gatt.close()
            }

            if (status == CONNECTION_GATT_ERROR) {
                Crashlytics.logException(IllegalStateException("BLE Connection: Error 133"))
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // DISCONNECTING is treated as DISCONNECTED, so subscribers only ever see
                // CONNECTING, CONNECTED or DISCONNECTED.
                val state = when (newState) {
                    BluetoothProfile.STATE_CONNECTING -> BLEConnectionState.CONNECTING
                    BluetoothProfile.STATE_CONNECTED -> BLEConnectionState.CONNECTED
                    BluetoothProfile.STATE_DISCONNECTING -> BLEConnectionState.DISCONNECTED
                    BluetoothProfile.STATE_DISCONNECTED -> BLEConnectionState.DISCONNECTED
                    else -> BLEConnectionState.DISCONNECTED
                }

                // Duplicate callbacks for the same state neither restart nor stop the queue, nor
                // do they emit again.
                if (state != connectionState) {
                    when (state) {
                        BLEConnectionState.CONNECTED -> {
                            // Each connection gets a fresh processor, as the previous one is completed
                            characteristicChangedObservable.onComplete()
                            characteristicChangedObservable = PublishProcessor.create()

                            bleGattCommandQueue.start()
                        }
                        BLEConnectionState.DISCONNECTED -> {
                            // Completing the processor ends the receivers still pending from this
                            // connection without a value.
                            characteristicChangedObservable.onComplete()

                            bleGattCommandQueue.stop()
                        }
                    }
                    Timber.d("Device $address connection state: $state")
                    connectionState = state
                    connectionStateProcessor.offer(state)
                }
            } else if (newState == CONNECTION_GATT_ERROR) {
                gatt.connect()
            } else {
                // Any non-success status that reaches here fails the connection flow with the raw
                // status. A completed processor is not signalled again.
                if (!connectionStateProcessor.hasComplete()) {
                    connectionStateProcessor.onError(BLEGattException(status))
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.v("Read characteristic: $characteristic")
                characteristicChangedObservable.offer(characteristic)
            } else {
                // The stale value is not offered, so the pending receiver fails with its timeout
                Timber.w("Read of ${characteristic.uuid} failed with status $status")
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            Timber.v("Characteristic ${characteristic.uuid} changed")
            characteristicChangedObservable.offer(characteristic)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicChangedObservable.offer(characteristic)
            } else {
                // As for reads: a failed write fails its pending receiver with the timeout
                Timber.w("Write of ${characteristic.uuid} failed with status $status")
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The owning characteristic is offered whatever the status, so a descriptor
                // request's receiver completes instead of timing out.
                characteristicChangedObservable.offer(descriptor.characteristic)
            } else {
                characteristicChangedObservable.offer(descriptor.characteristic)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicChangedObservable.offer(descriptor.characteristic)
            } else {
                characteristicChangedObservable.offer(descriptor.characteristic)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Completing without a value is how discoverServices learns that discovery failed.
                servicesDiscoveredObservable.onComplete()
            } else {
                Timber.d("BLE Device $address found ${getServices().size} services")

                servicesDiscoveredObservable.offer(gatt.services)
            }
        }
    }

    override fun onBluetoothEnabled() {}

    override fun onBluetoothDisabled() {
        // Emits DISCONNECTED on the stream only; connectionState itself is not updated here.
        connectionStateProcessor.offer(BLEConnectionState.DISCONNECTED)
        // The guard keeps an already terminated processor from being signalled again, which RxJava
        // would otherwise report as an undeliverable error.
        if (!characteristicChangedObservable.hasComplete() && !characteristicChangedObservable.hasThrowable()) {
            characteristicChangedObservable.onError(BluetoothDisabledException())
        }
    }

    /**
     * Identity is the hardware address, so two wrappers for the same device are equal and collide
     * in sets and map keys.
     */
    override fun equals(other: Any?): Boolean {
        return address == (other as? BLEDevice)?.address
    }

    override fun hashCode(): Int {
        return address.hashCode()
    }
}
