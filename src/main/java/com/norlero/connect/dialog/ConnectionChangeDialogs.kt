/*
 * Shows a one-time dialog for a connection change, and only when the stored profile is a wearer
 * profile. The dialog depends on the kind of change: a pending connection gets a connect/decline
 * dialog whose choice goes to the connection repository, and a pending registration gets an
 * OK-only notice.
 */
package com.norlero.connect.dialog

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.util.ConnectionChange

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

object ConnectionChangeDialogs : KoinComponent {
    fun show(context: Context, change: ConnectionChange) {
        // The change is marked shown before the profile checks in the helpers, so a change skipped
        // for a non-wearer profile is still treated as shown and never offered again.
        if (change.shown) return
        change.shown = true

        val connection = change.connection
        when (change) {
            is ConnectionChange.Pending -> showPendingConnection(context, connection)
            is ConnectionChange.PendingRegistration -> showPendingRegistration(context, connection)
        }
    }

    private fun showPendingConnection(context: Context, connection: Connection) {
        if (!Persistency.isWearerProfile) return

        val message = context.getString(R.string.connection_would_like_to_connect, connection.name)
        Analytics.logEvent(Event.Dialogs.showPendingConnection)
        // The repository is looked up through Koin inside each button callback, so it is resolved
        // only when a button is pressed.
        MaterialDialog.Builder(context)
                .content(message)
                .positiveText(R.string.connect)
                .negativeText(R.string.decline)
                .onPositive { _, _ -> get<ConnectionRepository>().acceptConnection(connection) }
                .onNegative { _, _ -> get<ConnectionRepository>().declineConnection(connection) }
                .show()
    }

    private fun showPendingRegistration(context: Context, connection: Connection) {
        if (!Persistency.isWearerProfile) return

        val message = context.getString(R.string.as_soon_as_connection_has_connect, connection.name)
        // No callback is attached here, so the OK button only dismisses the dialog.
        MaterialDialog.Builder(context)
                .content(message)
                .positiveText(android.R.string.ok)
                .show()
    }
}
