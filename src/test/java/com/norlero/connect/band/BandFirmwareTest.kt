package com.norlero.connect.band

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandFirmwareUpdater
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.band.BandUpdate
import com.norlero.connect.features.band.BandUpdate.Result.BAND_UP_TO_DATE
import com.norlero.connect.features.band.BandUpdate.Result.HARD_UPDATE
import com.norlero.connect.features.band.BandUpdate.Result.SOFT_UPDATE
import com.norlero.connect.idleUntil
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BandFirmwareTest : KoinComponent {
    @get:Rule val clock = TestClock()

    @Test
    fun updateIsHardForTestBuildsSoftForOlderVersionsAndNoneOtherwise() {
        val check = { version: String? -> BandUpdate.checkForUpdate(version) }
        assertEquals(BAND_UP_TO_DATE, check("0.99.18+C1"))
        assertEquals(BAND_UP_TO_DATE, check("0.100.0+C1"))
        assertEquals(SOFT_UPDATE, check("0.99.2+C1"))
        assertEquals(SOFT_UPDATE, check(null))
        assertEquals(HARD_UPDATE, check("0.99.18-rc1+C1"))
        assertEquals(HARD_UPDATE, check("0.99.18+B1"))
        assertEquals(listOf(true, false), listOf(SOFT_UPDATE.canSkip(), HARD_UPDATE.canSkip()))
    }

    @Test
    fun dfuStartsOnThePairedBandWithTheBundledFileAndItsProgressReachesTheApp() {
        val (band, me) = pairedBand(clock)
        val app = RuntimeEnvironment.getApplication()
        val relayed = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                relayed += intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.action!!
            }
        }, IntentFilter(BandFirmwareUpdater.PROGRESS_ACTION).apply { addAction(BandFirmwareUpdater.COMPLETION_ACTION) })

        // As the updating dialog does: the band is switched to DFU mode, then the update starts
        var dfuMode = false
        get<BandManager>().pairedBand!!.openDFUMode().subscribe { it -> dfuMode = it }
        idleUntil { dfuMode }
        assertEquals(listOf("D7AE"), band.written(BandDevice.CHARACTERISTIC_UPGRADE_UUID))
        BandFirmwareUpdater.update(app)
        val service = shadowOf(app).allStartedServices.last()
        assertEquals(BandFirmwareUpdater::class.java.name, service.component!!.className)
        assertEquals(band.address, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(R.raw.blueband_0_99_18, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0))

        // The DFU library's broadcasts: 40 % done, then completed
        val library = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
        listOf(40, DfuBaseService.PROGRESS_COMPLETED).forEach {
            library.sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, it).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, band.address))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Progress 40%", BandFirmwareUpdater.COMPLETION_ACTION), relayed)
        // and the server hears of the completed update
        idleUntil { TestServer.backend.lastStatus(me().phoneNumber)!!["alert"].asInt == StatusUpdateType.FwUpgradeCompleted.value }
    }
}
