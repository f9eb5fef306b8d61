/*
 * Names three sensitivity levels, each carrying an Int setting.
 */
package com.norlero.connect.features.band

import timber.log.Timber

enum class BandAccelSensitivity(val value: Int) {
    LOW(9),
    NORMAL(7),
    HIGH(5);

    companion object {
        fun fromValue(value: Int): BandAccelSensitivity {
            // Looks up by position, not by value: 2 gives HIGH, while 7 logs a warning and falls
            // back to NORMAL.
            return values().getOrNull(value) ?: run {
                Timber.w("Invalid sensitivity preference: $value")
                NORMAL
            }
        }
    }
}
