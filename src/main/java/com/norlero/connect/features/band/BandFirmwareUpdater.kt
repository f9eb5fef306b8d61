/*
 * Runs an over-the-air firmware update of the band through the Nordic DFU library and reports how
 * it goes. update() first asks the server to record an initiated status. It then starts this
 * service with the stored band address and the bundled firmware, and registers a listener. The
 * listener sends progress text as local broadcasts under PROGRESS_ACTION. On abort, error or
 * completion it posts the matching status and broadcasts COMPLETION_ACTION. The service instance
 * supplies the activity, injected through Koin, that its notification opens.
 */
package com.norlero.connect.features.band

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

/** Uses the Nordic library to update the firmware over-the-air. */
class BandFirmwareUpdater : DfuBaseService(), KoinComponent {
    companion object {

        /**
         * Receivers must filter on these two action strings. Progress intents carry their text in
         * EXTRA_TEXT, and completion intents carry nothing.
         */
        val PROGRESS_ACTION = "com.norlero.connect.BandFirmwareUpdater.Progress"
        val COMPLETION_ACTION = "com.norlero.connect.BandFirmwareUpdater.Completion"

        fun update(context: Context){
            // The initiated status is requested before the address is read, so a null bandAddress
            // throws only after that status was sent.
            sendUpdate(StatusUpdateType.FwUpgradeInitiated)

            DfuServiceInitiator(Persistency.bandAddress!!).apply {
                setDeviceName("BlueBand")
                setBinOrHex(DfuBaseService.TYPE_APPLICATION, BandUpdate.FIRMWARE_RESOURCE)
                setPacketsReceiptNotificationsEnabled(true)
                // With receipt notifications on, the band acknowledges after every 3 packets
                // during transfer.
                setPacketsReceiptNotificationsValue(3)
            }.run {
                Timber.i("Starting update")
                // Launches this class as the DFU service that performs the transfer.
                start(context, BandFirmwareUpdater::class.java)
            }

            val instance = LocalBroadcastManager.getInstance(context)

            // Registered after the start is requested. Each callback forwards through the local
            // broadcast manager obtained above.
            DfuServiceListenerHelper.registerProgressListener(context, object : DfuProgressListener, KoinComponent {
                // Only logged; no broadcast is sent, so receivers see no change for this event.
                override fun onDeviceDisconnected(deviceAddress: String) {
                    Timber.e("Device with address $deviceAddress disconnected")
                }

                override fun onDeviceConnecting(deviceAddress: String) {
                    Timber.i("Device connecting  ")
                    // The connection stages send the same text with one to five dots, so the shown
                    // message changes at each step.
                    instance.sendBroadcast(getProgressIntent("Updating Firmware, Please wait."))
                }

                override fun onDeviceConnected(deviceAddress: String) {
                    Timber.i("Device connected ")
                    instance.sendBroadcast(getProgressIntent("Updating Firmware, Please wait.."))
                }

                override fun onDfuProcessStarting(deviceAddress: String) {
                    Timber.i("DFU process starting..  ")
                    instance.sendBroadcast(getProgressIntent("Updating Firmware, Please wait..."))
                }

                override fun onDfuProcessStarted(deviceAddress: String) {
                    Timber.i("DFU process started..  ")
                    instance.sendBroadcast(getProgressIntent("Updating Firmware, Please wait...."))
                }

                override fun onEnablingDfuMode(deviceAddress: String) {
                    Timber.i("Enabling DFU mode..  ")
                    instance.sendBroadcast(getProgressIntent("Updating Firmware, Please wait....."))
                }

                override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
                    // The library supplies the percentage, e.g. 42 becomes "Progress 42%". The
                    // speed and part arguments are ignored.
                    instance.sendBroadcast(getProgressIntent("Progress $percent%"))
                }

                override fun onDeviceDisconnecting(deviceAddress: String) {
                    Timber.i("Device disconnecting...")
                    instance.sendBroadcast(getProgressIntent("Done."))
                }

                override fun onFirmwareValidating(deviceAddress: String) {
                    Timber.i("Firmware validating...  ")
                    instance.sendBroadcast(getProgressIntent("Validating."))
                }

                // Abort, error and completion are the terminal callbacks. Each sends one status
                // and the same empty completion intent, so the broadcast alone does not tell which
                // outcome occurred.
                override fun onDfuAborted(deviceAddress: String) {
                    Timber.i("DFU process aborted..  ")
                    sendUpdate(StatusUpdateType.FwUpgradeAborted)
                    instance.sendBroadcast(getCompletionIntent())
                }

                override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
                    Timber.e("onError... Error: $error Message: $message")
                    sendUpdate(StatusUpdateType.FwUpgradeFailed)
                    instance.sendBroadcast(getCompletionIntent())
                }

                override fun onDfuCompleted(deviceAddress: String) {
                    Timber.i("DFUpdate complete...")
                    sendUpdate(StatusUpdateType.FwUpgradeCompleted)
                    instance.sendBroadcast(getCompletionIntent())
                }
            })

        }

        internal fun getProgressIntent(message: String): Intent {
            return Intent(PROGRESS_ACTION).apply {
                putExtra(Intent.EXTRA_TEXT, message)
            }
        }

        internal fun getCompletionIntent() = Intent(COMPLETION_ACTION)

        /**
         * Starts the status call with subscribe() and keeps no handle or result.
         */
        internal fun sendUpdate(type: StatusUpdateType) {
            Harrier.statusUpdate(type).subscribe()
        }

    }

    /**
     * Resolved by Koin on first access, not at construction.
     */
    private val notificationActivity: Class<Activity> by inject()

    /**
     * The DFU base service asks for this class when it builds its notification.
     */
    override fun getNotificationTarget() = notificationActivity
}
