/*
 * Shows the user's connections in a ConnectionsAdapter, picking monitor or wearer connections by
 * profile type, with an empty view when there are none. A row's more button opens a menu whose
 * choices rename or delete the connection through ConnectionRepository, and each choice is logged
 * to Analytics. Errors from lastConnectionErrors are shown once each in a dialog. List and error
 * updates are moved to the main thread before they touch the views.
 */
package com.norlero.connect.ui.connections

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.util.ConnectionChangeError
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.rootRouter
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.jakewharton.rxbinding2.view.clicks

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.connections_controller.view.*

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The connections tab of MainController: a wearer's monitors or a monitor's wearers.
 */
class ConnectionsController(bundle: Bundle? = null) : BaseController(bundle), ConnectionsAdapter.Listener, KoinComponent {

    /**
     * Koin injects this lazily on first use.
     */
    private val connectionRepository: ConnectionRepository by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View =
            inflater.inflate(R.layout.connections_controller, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A new adapter is made for each created view, and this controller handles its more
        // clicks.
        val adapter = ConnectionsAdapter(this)
        containerView.connections_recycler.layoutManager = LinearLayoutManager(view.context)
        containerView.connections_recycler.adapter = adapter

        containerView.connections_add_button.clicks().subscribeWithView {
            rootRouter.pushController(AddConnectionController().withHorizontalTransaction())
        }

        // A monitor also sees the wearers that have not accepted yet.
        val connections = if (Persistency.isWearerProfile) connectionRepository.getMonitorConnections() else connectionRepository.getWearerConnections(false)
        // Each emitted list replaces the adapter's list, and the empty view shows only when that
        // list has no items.
        connections.observeOn(AndroidSchedulers.mainThread()).subscribeWithView {
            adapter.setConnections(it)
            containerView.connections_empty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }

        // showError sets shown, so an error that comes through again after it has been displayed
        // is filtered out here.
        connectionRepository.lastConnectionErrors.filter { !it.shown }.observeOn(AndroidSchedulers.mainThread()).subscribeWithView {
            showError(it)
        }
    }

    /**
     * Runs on every attach, so coming back to this tab sets MainController's title again and logs
     * the screen event each time.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        (parentController as? MainController)?.setTitle(view.context.getString(R.string.connections))
        Analytics.logEvent(Event.Screens.tabConnections)
    }

    /**
     * Does nothing once the controller has no activity.
     */
    override fun onMoreClicked(connection: Connection) {
        val activity = activity ?: return
        Analytics.logEvent(Event.CTAs.connectionShowMore)
        // itemsCallback depends on the item order: index 0 is edit name and any other index is
        // disconnect, so the items and the check must change together.
        MaterialDialog.Builder(activity)
                .title(connection.name)
                .items(activity.getString(R.string.connection_edit_name), activity.getString(R.string.connection_disconnect))
                .itemsCallback { _, _, which, _ ->
                    if (which == 0) showEditName(activity, connection) else showDisconnect(activity, connection)
                }
                .show()
    }

    private fun showEditName(activity: Activity, connection: Connection) {
        // The input is prefilled with the current name and allowEmptyInput is false, so an empty
        // name cannot be confirmed.
        MaterialDialog.Builder(activity)
                .title(R.string.connection_edit_name)
                .input(null, connection.name, false) { _, input ->
                    Analytics.logEvent(Event.CTAs.connectionEdit)
                    // The rename is keyed by the connection's phone number.
                    connectionRepository.editName(connection.phoneNumber, input.toString())
                }
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show()
    }

    private fun showDisconnect(activity: Activity, connection: Connection) {
        MaterialDialog.Builder(activity)
                .content(activity.getString(R.string.connection_disconnect_confirm, connection.name))
                .positiveText(R.string.connection_disconnect)
                .negativeText(android.R.string.cancel)
                .onPositive { _, _ ->
                    Analytics.logEvent(Event.CTAs.connectionDisconnect)
                    // Runs only when the confirmation's positive button is pressed; cancel leaves
                    // the connection alone.
                    connectionRepository.deleteConnection(connection)
                }
                .show()
    }

    private fun showError(error: ConnectionChangeError) {
        // Returning before shown is set leaves the error unshown when there is no activity, so it
        // can still pass the filter later.
        val activity = activity ?: return
        error.shown = true
        // The when has no else, so it compiles only while these branches cover every
        // ConnectionChangeError subtype; a new subtype needs its own message here.
        MaterialDialog.Builder(activity)
                .content(when (error) {
                    is ConnectionChangeError.AddError -> R.string.connection_add_error
                    is ConnectionChangeError.AcceptError -> R.string.connection_accept_error
                    is ConnectionChangeError.DeclineError -> R.string.connection_decline_error
                    is ConnectionChangeError.RemoveError -> R.string.connection_remove_error
                    is ConnectionChangeError.GenericError -> R.string.something_went_wrong
                })
                .positiveText(android.R.string.ok)
                .show()
    }
}
