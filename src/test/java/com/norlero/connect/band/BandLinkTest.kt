package com.norlero.connect.band

import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.activity.datasource.local.ActivityLocalDataSource
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.idleUntil
import com.squareup.sqlbrite3.BriteDatabase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BandLinkTest : KoinComponent {
    @get:Rule val clock = TestClock()

    @Test
    fun bandReadingsReachHomeAndServerAndALostLinkIsReportedAndRestored() {
        val (band, me) = pairedBand(clock)
        val activity = ActivityLocalDataSource(get<BriteDatabase>())
        val pending = { activity.getPendingActivity().blockingGet().map { Triple(it.activity, it.battery, it.charging) } }

        band.battery(42)
        band.charging(true)
        idleUntil { me().bandBattery == 42 && me().bandCharging }
        // An activity report is stored with the band's state, then uploaded after the 5 s debounce
        band.activity(120)
        idleUntil { pending() == listOf(Triple(120, 42, true)) }
        idleUntil { clock.advance(1); pending().isEmpty() }
        val status = TestServer.backend.lastStatus(me().phoneNumber)!!
        assertEquals(listOf(3, 120), listOf(status["alert"].asInt, status["activity"].asInt))

        // Out of range: the band shows offline and the out-of-range status update makes its alert
        Persistency.notifyBandDisconnect = true
        band.goOutOfRange()
        idleUntil { !me().bandOnline && me().alert?.type == AlertType.OutOfRange }
        // Found again by the foreground scan: reconnected, and the in-range update clears the alert
        band.comeIntoRange()
        idleUntil { me().bandOnline && me().alert == null }
        assertEquals(band.address, get<BandManager>().pairedBand!!.address)
    }
}
