/*
 * A monitor clears a connected wearer's fall alert after confirming, and the server then records
 * it as cleared while the page hides the alert. Next the wearer raises a panic, which is synced
 * through AlertRepository as a push would be. The wearer then removes the monitor on the server,
 * so confirming a clear ends with the failure dialog.
 */
package com.norlero.connect.home

import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClearAlertTest : KoinComponent {

    @Test
    fun monitorClearsAfterConfirmingAndIsToldWhenTheServerRefuses() {
        val monitor = newPhone()
        val bob = OtherWearer("Bob")
        val bobId = bob.connect(monitor)
        // The alert is raised before the monitor signs up, so it is present on the first load.
        bob.status(StatusUpdateType.Fall)
        signUp(wearer = false, phone = monitor)
        val activity = startMain()
        val page = { activity.pages().single() }
        idleUntil { activity.pages().size == 1 && page().shown(R.id.alert_layout) }
        page().tap(R.id.alert_button)
        materialDialog("Clear the alert of Bob?").getActionButton(DialogAction.POSITIVE).performClick()
        val serverAlerts = { Harrier.getLastAlertsMonitor(monitor, bobId, false).blockingGet().result.alerts.map { "${it.type} ${it.state}" } }
        idleUntil { serverAlerts() == listOf("Fall cleared") && !page().shown(R.id.alert_layout) }

        // Bob raises another alert (synced as a push would) and drops the monitor: the server refuses the clearing
        bob.status(StatusUpdateType.Panic)
        // syncAlerts completes without a value, so it is turned into a Single to be awaited.
        get<AlertRepository>().syncAlerts(bobId).toSingleDefault(0).await()
        idleUntil { page().shown(R.id.alert_layout) }
        // The wearer's only contact is the monitor, and that contact's user id is passed to
        // disconnectMonitor with the wearer's band.
        bob.act { Harrier.disconnectMonitor(Harrier.getContactListWearer(bob.band).blockingGet().result.connections.single().userId, bob.band).await() }
        page().tap(R.id.alert_button)
        materialDialog("Clear the alert of Bob?").getActionButton(DialogAction.POSITIVE).performClick()
        // The last step looks up the failure dialog by its text after the refused clear is
        // confirmed.
        materialDialog("The alert could not be cleared.")
    }
}
