/*
 * A wearer cancels an alert at two stages. A fall still within its delay is cancelled from the
 * home page: the band's state characteristic receives one empty write, and the server never
 * receives the alert, even after the clock moves on. A panic that has already reached the server
 * as pending is cancelled there, and the alert layout hides.
 */
package com.norlero.connect.home

import com.norlero.connect.R
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CancelAlertTest {
    @get:Rule val clock = TestClock()

    @Test
    fun wearerCancelsTheAlertBeforeAndAfterItIsSent() {
        val (band, _) = pairedBand(clock)
        val activity = startMain()
        val page = { activity.pages().single() }
        // Server alerts become "type state" strings, so a pending panic reads "Panic pending".
        val serverAlerts = { Harrier.getLastAlertsWearer(band.serial, false).blockingGet().result.alerts.map { "${it.type} ${it.state}" } }

        // Still waiting for its delay: cancelled on the band, never sent
        band.fall()
        idleUntil { page().shown(R.id.alert_layout) }
        assertEquals("Cancel alert", page().text(R.id.alert_button))
        page().tap(R.id.alert_button)
        idleUntil { !page().shown(R.id.alert_layout) }
        assertEquals(listOf(""), band.written(BandDevice.CHARACTERISTIC_STATE_UUID))
        // The clock moves on before the server is read, so the empty list is checked after time
        // has passed.
        clock.advance(10)
        assertEquals(emptyList<String>(), serverAlerts())

        // Sent: cancelled on the server
        band.panic()
        // Waits until the page shows the alert and the server holds it as pending, so the second
        // cancel acts on a sent alert.
        idleUntil { clock.advance(1); page().shown(R.id.alert_layout) && serverAlerts() == listOf("Panic pending") }
        page().tap(R.id.alert_button)
        idleUntil { clock.advance(1); serverAlerts() == listOf("Panic cancelled") && !page().shown(R.id.alert_layout) }
    }
}
