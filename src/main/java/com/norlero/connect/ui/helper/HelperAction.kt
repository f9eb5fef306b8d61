/*
 * Defines actions for the helper check screen; each one turns a HelperViewState into the next
 * through reduce, which returns a copy with only its own fields changed. PerformCheck starts a run
 * by setting loading and resetting all four checkboxes and the result to None. Tick subclasses
 * then fill in one checkbox each, Result sets the outcome, and DataAvailable or InfoError end
 * loading. WearerAvailable only records the wearer and leaves loading unchanged.
 */
package com.norlero.connect.ui.helper

import com.norlero.connect.features.api.endpoints.GetWearerBandInfoResponse
import com.norlero.connect.features.wearer.Wearer

sealed class HelperAction {

    /**
     * This returns a new state built with copy and leaves the given state unchanged.
     */
    abstract fun reduce(state: HelperViewState): HelperViewState

    object PerformCheck : HelperAction() {
        override fun reduce(state: HelperViewState): HelperViewState {
            return state.copy(
                isLoading = true,
                wearerHasInternet = HelperCheckboxState.None,
                wearerHasBluetooth = HelperCheckboxState.None,
                wearerHasBandConnected = HelperCheckboxState.None,
                wearerHasEnoughBattery = HelperCheckboxState.None,
                result = HelperResultState.None
            )
        }
    }

    /**
     * Each tick pairs a check outcome with the result that asks the user to fix it; reduce records
     * only success, as Checked or Unchecked, and does not read errorState.
     */
    sealed class Tick : HelperAction() {

        abstract val success: Boolean
        abstract val errorState: HelperResultState

        data class Internet(override val success: Boolean) : Tick() {
            /**
             * For example, Internet(false) reduces wearerHasInternet to Unchecked and carries
             * FixInternet as its error state.
             */
            override val errorState: HelperResultState = HelperResultState.FixInternet
            override fun reduce(state: HelperViewState): HelperViewState {
                return state.copy(wearerHasInternet = HelperCheckboxState.stateFromBool(success))
            }
        }

        data class Bluetooth(override val success: Boolean) : Tick() {
            override val errorState: HelperResultState = HelperResultState.FixBluetooth
            override fun reduce(state: HelperViewState): HelperViewState {
                return state.copy(wearerHasBluetooth = HelperCheckboxState.stateFromBool(success))
            }
        }

        data class BandConnected(override val success: Boolean) : Tick() {
            override val errorState: HelperResultState = HelperResultState.FixBandConnectivity
            override fun reduce(state: HelperViewState): HelperViewState {
                return state.copy(wearerHasBandConnected = HelperCheckboxState.stateFromBool(success))
            }
        }

        data class BandBattery(override val success: Boolean) : Tick() {
            override val errorState: HelperResultState = HelperResultState.FixLowBattery
            override fun reduce(state: HelperViewState): HelperViewState {
                return state.copy(wearerHasEnoughBattery = HelperCheckboxState.stateFromBool(success))
            }
        }
    }

    data class Result(val result: HelperResultState) : HelperAction() {
        override fun reduce(state: HelperViewState): HelperViewState = state.copy(result = result)
    }

    data class WearerAvailable(val wearer: Wearer) : HelperAction() {
        override fun reduce(state: HelperViewState): HelperViewState {
            return state.copy(wearer = wearer)
        }
    }

    /**
     * This only clears loading; the info payload is not copied into the state.
     */
    data class DataAvailable(val info: GetWearerBandInfoResponse.Result) : HelperAction() {
        override fun reduce(state: HelperViewState): HelperViewState {
            return state.copy(isLoading = false)
        }
    }

    /**
     * This ends loading, marks internet as Unchecked and clears the result, leaving the other
     * three checkboxes as they were.
     */
    data class InfoError(val exception: Throwable) : HelperAction() {
        override fun reduce(state: HelperViewState): HelperViewState {
            return state.copy(
                isLoading = false,
                wearerHasInternet = HelperCheckboxState.Unchecked,
                result = HelperResultState.None
            )
        }
    }
}
