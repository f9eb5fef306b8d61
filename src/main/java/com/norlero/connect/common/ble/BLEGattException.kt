/*
 * Exception carrying a numeric GATT status, which also appears in its message.
 */
package com.norlero.connect.common.ble

class BLEGattException(val status: Int) : Exception("Gatt status: $status")
