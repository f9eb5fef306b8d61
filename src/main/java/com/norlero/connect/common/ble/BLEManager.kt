/*
 * Entry point for Bluetooth access. It holds the default adapter, builds a scanner only when an
 * adapter exists, and creates the connection helper lazily on first use. Without an adapter, scan
 * yields an empty Flowable and getRemoteDevice returns null.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context

import io.reactivex.Flowable

import java.util.UUID

import timber.log.Timber

class BLEManager(private val context: Context) {

  val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
  private val scanner : BLEScanner?

  val connector: BLEConnectionCompat by lazy {
    BLEConnectionCompat(context)
  }

  init {
    if (adapter != null) {
      scanner = BLEScanner(adapter)
    } else {
      scanner = null
    }
  }

  fun scan (vararg uuids : UUID) : Flowable<BLEScanResult> {
    if (scanner != null) {
      // An overlapping scan is only logged as a warning and still goes ahead.
      if (scanner.scanning)
        Timber.w("Scanning while there's an active scanner...")
      return scanner.scan(uuids)
    }
    return Flowable.empty()
  }

  fun getRemoteDevice(address: String): BluetoothDevice? {
    return adapter?.getRemoteDevice(address)
  }
}
