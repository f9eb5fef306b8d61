/*
 * Holds one scan hit: the device, its signal strength and its manufacturer bytes.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothDevice

/** A 'BLE' scan result. */
data class BLEScanResult(val bluetoothDevice: BluetoothDevice,
                         val rssi: Int,
                         val manufacturerData: ByteArray) {
    /**
     * Only the device counts, so repeated hits from one device compare equal.
     */
    override fun equals(other: Any?): Boolean = bluetoothDevice == (other as? BLEScanResult)?.bluetoothDevice
    override fun hashCode(): Int = bluetoothDevice.address.hashCode()
}
