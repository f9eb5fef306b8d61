/*
 * Pairs each LED color with the byte value that represents it.
 */
package com.norlero.connect.features.band

enum class BandLEDColor(val byte: Byte) {
    GREEN(0x02),
    PURPLE(0x05)
}
