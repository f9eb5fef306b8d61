/*
 * Receives callbacks when the broadcaster's Bluetooth state flips on or off.
 */
package com.norlero.connect.common.ble

interface BluetoothStateDelegate {
    fun onBluetoothDisabled()
    fun onBluetoothEnabled()
}
