/*
 * Exception carrying a BLE scan error code, which also appears in its message.
 */
package com.norlero.connect.common.ble

class BLEScanException(val errorCode : Int) : Exception("BLE scan exception, code $errorCode")
