/*
 * Three connection phases, ordered from disconnected through connecting to connected.
 */
package com.norlero.connect.common.ble

enum class BLEConnectionState {
  DISCONNECTED,
  CONNECTING,
  CONNECTED
}
