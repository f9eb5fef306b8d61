/*
 * Snapshot of Bluetooth, pairing and stored address that decides whether to search for the band.
 */
package com.norlero.connect.features.band

data class PairData(
        val btEnabled: Boolean,
        val isPaired: Boolean,
        val address: String
) {
    val shouldLookForBand: Boolean = btEnabled && !isPaired && address.isNotEmpty()
}
