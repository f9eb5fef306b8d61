/*
 * Exception type with no message, status, code or cause.
 */
package com.norlero.connect.common.ble

class BLEDeviceNotConnectedException : Exception()
