package com.norlero.connect.data

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.alert.datasource.local.AlertLocalDataSource
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.squareup.sqlbrite3.BriteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AlertPriorityTest : KoinComponent {
    private val repository = get<AlertRepository>()
    private val local = AlertLocalDataSource(get<BriteDatabase>())
    private var nextId = 1L

    private fun alert(type: AlertType, state: AlertState = AlertState.pending, clearedBy: String? = null) =
        Alert(nextId++, 5, type, state, Date(), clearedBy, clearedBy?.let { "Name" }, clearedBy?.let { Date() })

    /** Stores [alerts] for wearer 5 and returns the type of the alert home would show, or null. */
    private fun visible(vararg alerts: Alert): String? {
        local.syncAlerts(5, alerts.toList()).blockingAwait()
        return repository.getLatestPendingLocalAlert(5).blockingFirst().value?.let { "${it.type} ${it.state}" }
    }

    @Test
    fun homeShowsTheAlertOfHighestPriority() {
        assertEquals(null, visible())
        assertEquals("LeftSafeZone pending", visible(alert(AlertType.LeftSafeZone)))
        assertEquals("Fall pending", visible(alert(AlertType.Fall)))
        // A cleared critical alert gives way to the pending zone alert
        assertEquals("LeftSafeZone pending", visible(alert(AlertType.Panic, AlertState.cleared, Persistency.profilePhone)))
    }

    @Test
    fun lowPriorityAlertsFollowTheirSettingsAndClearedOnesShowWhenClearedElsewhere() {
        // Off by default: the pending out-of-range alert stays hidden
        assertEquals(null, visible(alert(AlertType.OutOfRange)))
        Persistency.notifyBandDisconnect = true
        assertEquals("OutOfRange pending", visible())
        Persistency.notifyBandDisconnect = false
        // Cleared from this phone: nothing to show; cleared from another phone: shown
        Persistency.profilePhone = "+16505550100"
        assertEquals(null, visible(alert(AlertType.Fall, AlertState.cleared, "+16505550100")))
        assertEquals("Panic cleared", visible(alert(AlertType.Panic, AlertState.cleared, "+16505550199")))
    }
}
