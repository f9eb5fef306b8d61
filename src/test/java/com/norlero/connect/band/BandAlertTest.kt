package com.norlero.connect.band

import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BandAlertTest : KoinComponent {
    @get:Rule val clock = TestClock()

    @Test
    fun fallFromTheBandIsSentAfterItsDelayUnlessTheBandCancelsIt() {
        val (band, me) = pairedBand(clock)
        val serverAlerts = { Harrier.getLastAlertsWearer(band.serial, false).blockingGet().result.alerts.map { it.type } }

        // Shown at once as a pending alert; cancelled on the band before the delay, nothing is sent
        band.fall()
        idleUntil { me().alert?.type == AlertType.Fall && me().alert?.state == AlertState.pending }
        band.cancel()
        idleUntil { me().alert == null }
        clock.advance(10)
        assertEquals(emptyList<AlertType>(), serverAlerts())

        // Not cancelled: after 10 s the status update makes the alert on the server, home shows it and the band is cleared
        band.fall()
        idleUntil { me().alert?.alertId == -1L }
        clock.advance(10)
        idleUntil { me().alert?.let { it.type == AlertType.Fall && it.alertId > 0 } == true }
        assertEquals(listOf(AlertType.Fall), serverAlerts())
        idleUntil { band.state == 0 }
        assertEquals(listOf(""), band.written(BandDevice.CHARACTERISTIC_STATE_UUID))
    }
}
