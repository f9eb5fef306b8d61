/*
 * Shows a blocking progress dialog while the paired band is switched to DFU mode and its firmware
 * is updated. When its context arrives, the controller asks the band to open DFU mode once, then
 * starts the updater. The updater's local broadcasts reach the private receiver. The receiver
 * passes progress text through a replaying relay to the dialog and closes the controller on
 * completion.
 */
package com.norlero.connect.ui.band

import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandFirmwareUpdater
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.ui.base.BaseDialogController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.BehaviorProcessor
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

/**
 * Dialog that switches the paired band to DFU mode, runs the firmware update
 * and shows its progress
 */
class BandUpdatingController(args: Bundle? = null) : BaseDialogController(args), KoinComponent {
    /**
     * A controller built with any non-null bundle is treated as restored after the process died,
     * and onContextAvailable closes it without starting an update.
     */
    private val processDied = args != null
    /**
     * Set before the DFU request so that a later onContextAvailable call cannot open DFU mode a
     * second time.
     */
    private var updateRequested = false
    private val bandManager: BandManager by inject()
    private val appContext: Context by inject()
    private val receiver = UpdaterReceiver(this)
    /**
     * As a BehaviorProcessor it hands its latest text to each new subscriber, so a dialog created
     * again shows the last progress message at once.
     */
    private val messageRelay = BehaviorProcessor.create<String>()

    init {
        // Registered for the controller's whole life rather than per view, so broadcasts are still
        // caught while no dialog exists; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter)
    }

    /**
     * A getter with no backing field, so the init block above can use it although it is declared
     * later; each read builds a new filter.
     */
    private val filter: IntentFilter
        get() {
            val filter = IntentFilter()
            filter.addAction(BandFirmwareUpdater.COMPLETION_ACTION)
            filter.addAction(BandFirmwareUpdater.PROGRESS_ACTION)
            return filter
        }

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        val band = bandManager.pairedBand
        // Closes at once when restored or when no band is paired. A new activity after a
        // configuration change brings the context again: the update already runs then.
        if (processDied || band == null) {
            router.popController(this)
        } else if (!updateRequested) {
            updateRequested = true
            band.openDFUMode()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Runs only after the band reports DFU mode; from here the updater's
                        // broadcasts drive the dialog through the receiver.
                        BandFirmwareUpdater.update(appContext)
                    }, {
                        Timber.e(it)
                        // No update follows, so the progress dialog closes
                        router.popController(this)
                    })
        }
    }

    override fun onCreateDialog(savedViewState: Bundle?): Dialog {
        val progressDialog = ProgressDialog(activity!!)
        progressDialog.isIndeterminate = true
        // The user cannot dismiss it, so only completion, a DFU failure or the checks in
        // onContextAvailable close the dialog.
        progressDialog.setCancelable(false)

        messageRelay.subscribeWithView {
            progressDialog.setMessage(it)
        }

        return progressDialog
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver)

        super.onDestroy()
    }

    private fun setProgress(value: String) {
        messageRelay.onNext(value)
    }

    private fun updateCompleted() {
        Analytics.logEvent(Event.Dialogs.fwUpgradeFinished)
        router.popController(this)
    }

    private class UpdaterReceiver(val controller: BandUpdatingController):
            BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or any other action is ignored; the registered filter admits only
            // these two.
            when (intent?.action) {
                BandFirmwareUpdater.PROGRESS_ACTION -> {
                    val progress = intent.getStringExtra(Intent.EXTRA_TEXT)
                    controller.setProgress(progress)
                }
                BandFirmwareUpdater.COMPLETION_ACTION -> {
                    controller.updateCompleted()
                }
            }
        }
    }
}
