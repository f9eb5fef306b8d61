package com.norlero.connect.common.ble

/**
 * Exception in case bluetooth is disabled.
 */
class BluetoothDisabledException : Exception()
