/*
 * Common shape for GATT operations: execute starts one and returns its results.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothGattCharacteristic

import io.reactivex.Flowable

interface BLEGattCommand {
  fun execute() : Flowable<BluetoothGattCharacteristic>
}
