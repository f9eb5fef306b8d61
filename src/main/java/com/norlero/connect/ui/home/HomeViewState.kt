/*
 * Home screen state: wearer list, optional error, and firmware upgrade result defaulting to up to
 * date.
 */
package com.norlero.connect.ui.home

import com.norlero.connect.features.band.BandUpdate

data class HomeViewState(val wearers: List<WearerInfo> = emptyList(),
                         val error: WearerViewError? = null,
                         val fwUpgradeState: BandUpdate.Result = BandUpdate.Result.BAND_UP_TO_DATE)
