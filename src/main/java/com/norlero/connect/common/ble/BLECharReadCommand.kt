/*
 * Wraps one characteristic read as a queued command; execute starts the read and returns the
 * supplied Single as a one-item Flowable.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import io.reactivex.Flowable
import io.reactivex.Single

class BLECharReadCommand(private val bluetoothGatt: BluetoothGatt,
                         private val bluetoothGattCharacteristic: BluetoothGattCharacteristic,
                         private val characteristicsObservable: Single<BluetoothGattCharacteristic>)
  : BLEGattCommand {
  override fun execute(): Flowable<BluetoothGattCharacteristic> {
    // A false return means Android did not start the read, so the caller gets an error Flowable
    // instead of waiting on the Single.
    if (bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic)) {
      return characteristicsObservable.toFlowable()
    } else {
      return Flowable.error(BLEGattCommandException(this))
    }
  }

  override fun toString(): String {
    return "Read characteristic $bluetoothGattCharacteristic"
  }
}
