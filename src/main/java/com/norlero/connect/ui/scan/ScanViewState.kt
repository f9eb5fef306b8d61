/*
 * Snapshot of the scan flow: the current step, the bands found, and the selected and paired bands.
 */
package com.norlero.connect.ui.scan

import com.norlero.connect.features.band.BandDevice

data class ScanViewState(
    val step: ScanStep = ScanStep.idle,
    val readyBands: List<BandDevice> = emptyList(),
    val selectedBand: BandDevice? = null,
    val pairedBand: BandDevice? = null
)
