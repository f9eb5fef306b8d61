/*
 * Immutable state for the helper screen: an optional wearer, a loading flag that starts true, four
 * checklist states and an overall result, all starting at None.
 */
package com.norlero.connect.ui.helper

import com.norlero.connect.features.wearer.Wearer

data class HelperViewState(
    val wearer: Wearer? = null,
    val isLoading: Boolean = true,
    val wearerHasInternet: HelperCheckboxState = HelperCheckboxState.None,
    val wearerHasBluetooth: HelperCheckboxState = HelperCheckboxState.None,
    val wearerHasBandConnected: HelperCheckboxState = HelperCheckboxState.None,
    val wearerHasEnoughBattery: HelperCheckboxState = HelperCheckboxState.None,
    val result: HelperResultState = HelperResultState.None
)
