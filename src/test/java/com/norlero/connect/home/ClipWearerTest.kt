/*
 * Checks the home page a monitor sees for a wearer whose server record has the "clip" type. The
 * band status and call button stay hidden, an alert raised only on the server shows once the
 * wearer's alerts are synced, and the call button appears after a fall. The wearer signs up and
 * connects from its own phone before the monitor signs up, so the monitor's first load already
 * lists it.
 */
package com.norlero.connect.home

import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipWearerTest : KoinComponent {

    @Test
    fun clipPageHidesTheBandStatusShowsServerMadeAlertsAndOffersACallOnlyForAFallOrPanic() {
        val monitor = newPhone()
        val cleo = OtherWearer("Cleo")
        TestServer.backend.setWearerType(cleo.phone, "clip")
        val cleoId = cleo.connect(monitor)
        signUp(wearer = false, phone = monitor)
        val activity = startMain()
        // A lambda, so each call reads the pager's current single page and never a view captured
        // before a rebuild.
        val page = { activity.pages().single() }
        idleUntil { activity.pages().size == 1 && page().text(R.id.home_txt_name) == "Cleo" }
        // Pairs are ordered status text, then call button; a clip wearer shows neither.
        assertEquals(listOf(false, false), listOf(page().shown(R.id.home_txt_status), page().shown(R.id.call_button)))

        // An alert only the server makes, synced as a push would
        TestServer.backend.raiseAlert(cleo.phone, AlertType.LeftSafeZone.ordinal)
        // toSingleDefault turns the sync's Completable into a Single, so the shared await helper
        // can run the scheduler until the sync finishes.
        get<AlertRepository>().syncAlerts(cleoId).toSingleDefault(0).await()
        idleUntil { page().shown(R.id.alert_layout) }
        assertEquals("Cleo left a safe zone", page().text(R.id.alert_message))
        // A zone alert offers the map but no call.
        assertEquals(listOf(true, false), listOf(page().shown(R.id.nav_button), page().shown(R.id.call_button)))

        cleo.status(StatusUpdateType.Fall)
        get<AlertRepository>().syncAlerts(cleoId).toSingleDefault(0).await()
        idleUntil { page().text(R.id.alert_message) == "A fall of Cleo was detected" }
        // The same wearer's fall now makes the call button visible.
        assertEquals(true, page().shown(R.id.call_button))
    }
}
