/*
 * Compares the band's reported firmware string with the bundled FIRMWARE_VERSION to pick an update
 * kind. Builds with "-" or without a "+C…" suffix need a hard update. Older versions need a soft
 * update, which becomes hard when the major number rises.
 */
package com.norlero.connect.features.band

import com.norlero.connect.data.R

import timber.log.Timber

object BandUpdate {
    const val FIRMWARE_VERSION = "0.99.18"
    val FIRMWARE_RESOURCE = R.raw.blueband_0_99_18

    fun checkForUpdate(firmwareVersion: String?): Result {
        Timber.d("Current firmware: $firmwareVersion")

        var result = Result.BAND_UP_TO_DATE

        // An unknown version is treated as skippable.
        if (firmwareVersion == null) return Result.SOFT_UPDATE

        if (firmwareVersion.contains("-")) {
            result = Result.HARD_UPDATE
        } else if (firmwareVersion.split("+").getOrNull(1)?.startsWith("C") != true) {
            result = Result.HARD_UPDATE
        }

        if (result != Result.HARD_UPDATE) {
            try {
                val currentVersion = firmwareVersion.split("+")[0]

                // A positive value means the bundled version orders after the band's version.
                val comparison = BandVersion(FIRMWARE_VERSION).compareTo(BandVersion(currentVersion))
                if (comparison > 0) {
                    result = Result.SOFT_UPDATE

                    // For example, "0.98.5" has major 0, the same as the bundled version, so the
                    // result stays soft.
                    val major = currentVersion.split(".")[0].toInt()
                    val newMajor = FIRMWARE_VERSION.split(".")[0].toInt()

                    // If there is a major version change, then needs to be a hard update
                    if (newMajor > major) {
                        result = Result.HARD_UPDATE
                    }
                }
            } catch (e: Exception) {
                // A parse failure keeps the result reached so far, which is up to date or soft.
                e.printStackTrace()
            }
        }
        return result
    }

    enum class Result {
        SOFT_UPDATE,
        HARD_UPDATE,
        BAND_UP_TO_DATE;

        fun updateAvailable(): Boolean {
            return this == SOFT_UPDATE || this == HARD_UPDATE
        }

        fun canSkip(): Boolean {
            return this == SOFT_UPDATE
        }
    }
}
