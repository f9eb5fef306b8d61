package com.norlero.connect.common.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Build

/**
 * Opens GATT clients, over LE where the platform lets the transport be chosen (API 23+).
 */
class BLEConnectionCompat(private val context: Context) {

  fun connectGatt(device: BluetoothDevice, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
    } else {
      device.connectGatt(context, autoConnect, callback)
    }
  }
}
