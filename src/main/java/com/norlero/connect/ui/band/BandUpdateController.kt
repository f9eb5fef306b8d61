/*
 * Builds the firmware-update dialog for the paired band from an update result handed in before the
 * dialog is created. Creating the dialog sends a status update and picks one of three dialogs:
 * update allowed, update blocked by battery level, or already up to date. Each choice logs its own
 * analytics event. In the battery-blocked case the dialog's Update button follows the band's
 * battery stream until the view is destroyed. Pressing Update checks the result again and shows
 * the updating dialog on the same router.
 */
package com.norlero.connect.ui.band

import android.app.Dialog
import android.os.Bundle
import android.view.View

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.band.BandUpdate
import com.norlero.connect.ui.base.DialogController

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class BandUpdateController(savedViewState: Bundle? = null) : DialogController(savedViewState), KoinComponent {

    private val bandManager: BandManager by inject()
    /**
     * Holds only the battery-level subscription from the blocked-update dialog, so onDestroyView
     * can stop it.
     */
    private val viewDisposables = CompositeDisposable()

    /**
     * Only the secondary constructor sets this, and onCreateDialog and upgradeBand read it, so a
     * controller made by the primary constructor alone fails with an uninitialized-property error
     * there.
     */
    lateinit var updateType: BandUpdate.Result

    constructor(updateType: BandUpdate.Result, saveInstanceState: Bundle? = null) : this(saveInstanceState) {
        this.updateType = updateType
    }

    override fun onCreateDialog(savedViewState: Bundle?): Dialog {
        // Throws if the controller is not attached to an activity when the dialog is built.
        val activity = activity!!

        val band = bandManager.pairedBand
        return if (band != null) {

            // Sent each time a dialog is built for a paired band, whichever dialog follows; the
            // result is not observed.
            Harrier.statusUpdate(StatusUpdateType.FwUpgradeRequest).subscribe()

            val deviceVersionString = activity.getString(R.string.current_version, band.firmwareRevision)

            // For example, 60% while charging gives false, while 60% unplugged or 80% in either
            // state gives true.
            val updateAllowed = isUpdateAllowed(band.batteryLevel, band.isCharging)

            // Because updateAllowed is either true or false, the last branch is reached only when
            // no update is available.
            val dialog = if (updateType.updateAvailable() && updateAllowed) {
                var message = activity.getString(R.string.your_band_needs_updating_content)
                message += "\n\n" + deviceVersionString

                var builder = MaterialDialog.Builder(activity)
                        .title(R.string.your_band_needs_updating)
                        .content(message)
                        .cancelable(false)
                        .positiveText(R.string.update)

                // upgradeBand checks updateAvailable again, so the click does nothing when there
                // is no update.
                builder = builder.onPositive { _, _ -> upgradeBand() }

                // Only a skippable update gets a Cancel button, and the logged event records
                // whether the update was optional or forced.
                if (updateType.canSkip()) {
                    builder = builder.negativeText(R.string.cancel)
                    Analytics.logEvent(Event.Dialogs.fwUpgradeOptional)
                } else {
                    Analytics.logEvent(Event.Dialogs.fwUpgradeForced)
                }
                builder.build()
            } else if (updateType.updateAvailable() && !updateAllowed) {
                var message = activity.getString(R.string.your_band_needs_updating_low_battery_content)
                message += "\n\n" + deviceVersionString

                var builder = MaterialDialog.Builder(activity)
                        .title(R.string.your_band_needs_updating)
                        .content(message)
                        .cancelable(false)
                        .positiveText(R.string.update)
                        .onPositive { _, _ -> upgradeBand() }

                if (updateType.canSkip()) {
                    builder = builder
                            .negativeText(R.string.cancel)
                    Analytics.logEvent(Event.Dialogs.fwUpgradeOptional)
                } else {
                    Analytics.logEvent(Event.Dialogs.fwUpgradeForced)
                }

                builder.build()
            } else {
                // Has a single OK button and no click handler, so nothing starts from this dialog.
                val message = activity.getString(R.string.wristband_up_to_date_content)
                Analytics.logEvent(Event.Dialogs.fwUpToDate)
                MaterialDialog.Builder(activity)
                        .content(message)
                        .positiveText(android.R.string.ok)
                        .build()
            }

            // Each emission reads band.isCharging at that moment, and distinctUntilChanged sets
            // the button only when the allowed result flips, such as battery rising from 75 to 80
            // while charging.
            if (updateType.updateAvailable() && !updateAllowed) {
                band.batteryLevelFlowable
                        .map { isUpdateAllowed(it, band.isCharging) }
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { dialog.getActionButton(DialogAction.POSITIVE)!!.isEnabled = it }
                        .addTo(viewDisposables)
            }

            dialog
        } else {
            // With no paired band, an empty dialog is built and dismissed before it is returned.
            MaterialDialog.Builder(activity).build().apply {
                this.dismiss()
            }
        }
    }

    private fun upgradeBand() {
        if (!updateType.updateAvailable()) return

        Analytics.logEvent(Event.CTAs.myBandUpgradeFW)

        // The updating dialog is pushed on the same router as this one.
        val controller = BandUpdatingController()
        controller.showDialog(router)
    }

    override fun onDestroyView(view: View) {
        // Stops battery updates before the dialog's views go away. Cleared, not disposed, so the
        // dialog of a recreated view gets its updates again.
        viewDisposables.clear()
        super.onDestroyView(view)
    }

    // Update needs more than 79% battery, or more than 50% while not charging.
    private fun isUpdateAllowed(battery: Int, charging: Boolean): Boolean = battery > 79
            || (battery > 50 && !charging)

}
