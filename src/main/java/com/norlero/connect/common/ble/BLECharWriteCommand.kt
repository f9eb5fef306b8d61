/*
 * Wraps one characteristic write as a queued command; execute stores the bytes on the
 * characteristic, starts the write and returns the supplied Single as a Flowable, or an error
 * Flowable if the write cannot start.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import io.reactivex.Flowable
import io.reactivex.Single

class BLECharWriteCommand(private val bluetoothGatt: BluetoothGatt,
                          private val bluetoothGattCharacteristic: BluetoothGattCharacteristic,
                          private val value: ByteArray,
                          private val characteristicsObservable: Single<BluetoothGattCharacteristic>)
  : BLEGattCommand {
  override fun execute(): Flowable<BluetoothGattCharacteristic> {
    // The value has to be set before the write, because writeCharacteristic sends whatever the
    // characteristic holds at that moment.
    bluetoothGattCharacteristic.value = value
    if (bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic)) {
      return characteristicsObservable.toFlowable()
    } else {
      return Flowable.error(BLEGattCommandException(this))
    }
  }

  override fun toString(): String {
    return "Write characteristic $bluetoothGattCharacteristic"
  }
}
