/*
 * Shows a yes/no dialog asking the user to turn Bluetooth on, and logs an analytics event each
 * time. Tapping yes resolves BandManager from Koin and calls enableBluetooth; tapping no just
 * closes the dialog.
 */
package com.norlero.connect.dialog

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

object BLEDialogs : KoinComponent {

    fun showBTOff(context: Context) {
        Analytics.logEvent(Event.Dialogs.btOff)
        MaterialDialog.Builder(context)
            .title(R.string.bt_off_title)
            .content(R.string.bt_off_message)
            .positiveText(R.string.yes)
            .negativeText(R.string.no)
            .onPositive { _, _ ->
                get<BandManager>().enableBluetooth()
            }
            .show()
    }
}
