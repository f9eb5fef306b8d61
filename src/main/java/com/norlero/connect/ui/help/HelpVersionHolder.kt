/*
 * Shows the app version in the help list, and adds the wristband's friendly name or serial when a
 * band is given.
 */
package com.norlero.connect.ui.help

import android.view.View
import android.widget.TextView

import com.norlero.connect.BuildConfig
import com.norlero.connect.R
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.ui.base.BaseViewHolder

class HelpVersionHolder(view: View) : BaseViewHolder(view) {

    init {
        // Sets the plain version at once, so the row shows text even before bind runs.
        containerView.findViewById<TextView>(R.id.version_text).text = "v${BuildConfig.VERSION_NAME}"
    }

    fun bind(band: BandDevice?) = with(containerView) {
        findViewById<TextView>(R.id.version_text).text = if (band != null) {
            val bandName = with(itemView.context) { "${getString(R.string.wristband)}: ${band.friendlyNameOrSerial}" }

            "v${BuildConfig.VERSION_NAME} - $bandName"
        } else {
            "v${BuildConfig.VERSION_NAME}"
        }
    }
}
