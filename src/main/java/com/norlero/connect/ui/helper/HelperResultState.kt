/*
 * Helper check outcome: None, one of four fix prompts, or Success; needsFix is true only for the
 * fix prompts.
 */
package com.norlero.connect.ui.helper

enum class HelperResultState {
    None,
    FixInternet,
    FixBluetooth,
    FixBandConnectivity,
    FixLowBattery,
    Success;

    fun needsFix(): Boolean {
        return this == FixInternet || this == FixBluetooth || this == FixBandConnectivity || this == FixLowBattery
    }
}
