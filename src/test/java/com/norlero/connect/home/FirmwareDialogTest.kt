/*
 * Drives the firmware update offered on home for a paired band that reports an older firmware. In
 * the first test, the offer dialog keeps Update disabled at 60 % while charging, also on a rebuilt
 * activity, and enables it at 80 %. Accepting writes one value to the band's upgrade
 * characteristic and starts the updater service once with the bundled firmware. Progress
 * broadcasts then drive a progress dialog until completion, and the server finally receives the
 * completed status. In the second test, a band whose upgrade write fails closes the progress
 * dialog and never starts the service.
 */
package com.norlero.connect.home

import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandFirmwareUpdater
import com.norlero.connect.idleUntil
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirmwareDialogTest {
    /**
     * The rule's clock is given to pairedBand and moved explicitly below, so time-driven app steps
     * run only when a test advances it.
     */
    @get:Rule val clock = TestClock()

    @Test
    fun updateWaitsForEnoughBatteryThenRunsTheBundledFirmwareToTheEnd() {
        val (band, me) = pairedBand(clock, firmware = "0.98.5+C1")
        band.battery(60)
        band.charging(true)
        // Waits until the app's own record holds both band values before building the activity, so
        // the dialog first renders from 60 % while charging.
        idleUntil { me().bandBattery == 60 && me().bandCharging }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        // 60 % while charging is not enough: Update waits for more than 79 %, also in the dialog rebuilt on a new
        // activity (as on rotation)
        var offer = materialDialog("Your wristband needs updating")
        assertEquals(true, offer.contentView!!.text.startsWith("A new firmware version is available. Charge your wristband"))
        // Update is disabled and the negative button is still enabled.
        assertEquals(listOf(false, true), listOf(DialogAction.POSITIVE, DialogAction.NEGATIVE).map { offer.getActionButton(it).isEnabled })
        // The recreated activity has its own dialog, so the offer is looked up again instead of
        // reusing the old instance.
        main.recreate()
        offer = materialDialog("Your wristband needs updating")
        assertEquals(false, offer.getActionButton(DialogAction.POSITIVE).isEnabled)
        band.battery(80)
        // Raising the battery to 80 enables Update on the already-shown rebuilt dialog without
        // reopening it.
        idleUntil { offer.getActionButton(DialogAction.POSITIVE).isEnabled }
        offer.getActionButton(DialogAction.POSITIVE).performClick()

        // The band goes to DFU mode, then the update starts with the bundled firmware
        val app = RuntimeEnvironment.getApplication()
        // Yields the most recent start of the updater service, or null until one has been started.
        val dfu = { shadowOf(app).allStartedServices.lastOrNull { it.component?.className == BandFirmwareUpdater::class.java.name } }
        idleUntil { dfu() != null }
        // A new activity meanwhile starts no second update
        main.recreate()
        // Idles the main looper so any start the recreated activity would trigger has run before
        // the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(app).allStartedServices.count { it.component?.className == BandFirmwareUpdater::class.java.name })
        assertEquals(listOf("D7AE"), band.written(BandDevice.CHARACTERISTIC_UPGRADE_UUID))
        // The firmware is passed as a raw resource id; the default of 0 would mean the extra is
        // absent.
        assertEquals(R.raw.blueband_0_99_18, dfu()!!.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0))
        val progress = shownDialog { it is ProgressDialog } as ProgressDialog
        val library = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
        // Sends a progress broadcast through the local broadcast manager, carrying the band's
        // address along with the value.
        val report = { value: Int ->
            library.sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, value).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, band.address))
        }
        report(40)
        // A report of 40 is shown as "Progress 40%".
        idleUntil { shadowOf(progress).message == "Progress 40%" }
        report(DfuBaseService.PROGRESS_COMPLETED)
        // The completion value closes the progress dialog.
        idleUntil { !progress.isShowing }
        // Each check advances the clock by one and reads the last status the server holds for this
        // phone, until its alert field equals the completed-upgrade value.
        idleUntil { clock.advance(1); TestServer.backend.lastStatus(me().phoneNumber)!!["alert"].asInt == StatusUpdateType.FwUpgradeCompleted.value }
    }

    @Test
    fun aBandThatFailsToEnterDfuModeClosesTheProgress() {
        val (band, me) = pairedBand(clock, firmware = "0.98.5+C1")
        idleUntil { me().bandBattery == 80 }
        startMain()
        // Adding the upgrade characteristic to the band's failing set makes the step that enters
        // DFU mode unable to succeed.
        band.failing += BandDevice.CHARACTERISTIC_UPGRADE_UUID
        materialDialog("Your wristband needs updating").getActionButton(DialogAction.POSITIVE).performClick()
        val progress = shownDialog { it is ProgressDialog }
        // The progress dialog is expected to close only after the clock has moved on.
        clock.advance(3)
        idleUntil { !progress.isShowing }
        // No updater service was started at all.
        assertEquals(emptyList<Intent>(), shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.filter { it.component?.className == BandFirmwareUpdater::class.java.name })
    }
}
