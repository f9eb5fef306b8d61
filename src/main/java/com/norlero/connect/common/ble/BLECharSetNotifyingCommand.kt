/*
 * Turns notifications for one characteristic on or off as a queued command. execute first changes
 * local notification delivery, then writes the matching value to the client characteristic
 * configuration descriptor and returns the supplied Flowable. If Android refuses the local change,
 * it returns an error Flowable and writes nothing.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import io.reactivex.Flowable

class BLECharSetNotifyingCommand(private val bluetoothGatt: BluetoothGatt,
                                 private val bluetoothGattCharacteristic: BluetoothGattCharacteristic,
                                 private val notify: Boolean,
                                 private val characteristicsObservable: Flowable<BluetoothGattCharacteristic>)
  : BLEGattCommand {

  override fun execute() : Flowable<BluetoothGattCharacteristic> {
    if (bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, notify)) {
      val descriptor = bluetoothGattCharacteristic.getDescriptor(BLEDevice.CLIENT_CHARACTERISTIC_CONFIG)
      // ENABLE_NOTIFICATION_VALUE asks the peripheral to push changes, and
      // DISABLE_NOTIFICATION_VALUE stops them.
      descriptor.value = if (notify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else
        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
      bluetoothGatt.writeDescriptor(descriptor)
      return characteristicsObservable
    } else {
      return Flowable.error(BLEGattCommandException(this))
    }
  }

  override fun toString(): String {
    return "Set notifications for characteristic $bluetoothGattCharacteristic to $notify"
  }
}
