/*
 * Shows the outcome of a helper check: a success layout when the state is Success, and a fix hint
 * whose text depends on which of four fix states is set. Assigning state updates the views at
 * once.
 */
package com.norlero.connect.ui.helper

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible

import com.norlero.connect.R
import kotlinx.android.synthetic.main.helper_result.view.*

class HelperResultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var state: HelperResultState = HelperResultState.None
        set(value) {
            field = value
            // Each assignment re-syncs the views, even when the new value equals the old one.
            syncViewWithState()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.helper_result, this)
        // Must come after the inflate call, because the synthetic view lookups need the inflated
        // children.
        syncViewWithState()
    }

    private fun syncViewWithState() {
        helper_success_layout.isVisible = state == HelperResultState.Success
        helper_fix_text.isVisible = state.needsFix()

        // Any other state leaves the previous text in place, and it stays hidden only if needsFix
        // returns false for that state.
        when (state) {
            HelperResultState.FixInternet -> helper_fix_text.text = context.getString(R.string.how_to_fix_internet)
            HelperResultState.FixBluetooth -> helper_fix_text.text = context.getString(R.string.how_to_fix_bluetooth)
            HelperResultState.FixBandConnectivity -> helper_fix_text.text = context.getString(R.string.how_to_fix_band_connectivity)
            HelperResultState.FixLowBattery -> helper_fix_text.text = context.getString(R.string.how_to_fix_low_battery)
            else -> {}
        }

    }
}
