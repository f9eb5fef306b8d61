/*
 * Drives a monitor's connections tab end to end against the test backend: listing, adding from the
 * device contacts through the permission flow, adding by typed number with its refusals, renaming,
 * disconnecting and adding while offline. The steps run in one test and depend on each other,
 * since each works on connections made by earlier steps. Server effects are confirmed through
 * entries in TestServer.backend.log.
 */
package com.norlero.connect.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.Contact
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.withServerUnreachable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionsTest : KoinComponent {

    /**
     * Set once startMain has run in the test, before any view lookup.
     */
    private lateinit var activity: MainActivity

    private fun view(id: Int) = activity.view(id)

    /** Answers the system's permission request for the contacts. */
    private fun answerPermission(granted: Boolean) {
        // Robolectric records the permission request as an activity started for a result, and this
        // answers it with the extras the platform returns.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The permission is granted before the result is delivered, so the app's own permission
        // check also sees it as granted.
        if (granted) grantContacts()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.READ_CONTACTS))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    private fun rowOf(text: String) = view(R.id.connections_recycler).findViewWithTextIn(text)

    @Test
    fun monitorListsAddsDisconnectsAndRenamesConnections() {
        // The monitor is made last, so the app runs as the monitor. The first wearer is connected
        // through the server before the app starts, which is why it is already listed.
        val known = account(wearer = true, name = "Walter")
        val wendy = account(wearer = true)
        val monitor = account(wearer = false)
        known.act { Harrier.addMonitor(known.bandId!!, monitor.phone, "Mona").blockingGet() }
        // Wendy's row carries two numbers, so adding her asks which number to use. Sam's number
        // has no country code.
        PhoneContacts.install("Wendy" to wendy.phone, "Sam" to "650 555 0100", "Wendy" to "+16505550101")
        activity = startMain()

        // The tab lists the server's connections
        view(R.id.action_connections).performClick()
        idleUntil { rowOf("Walter") != null }

        // Add from the contacts: permission (refused once, then granted after the explanation), search, pick
        view(R.id.connections_add_button).performClick()
        // The refusal is followed by an explanation dialog; clicking it asks again, and this time
        // the permission is granted.
        answerPermission(granted = false)
        assertEquals(activity.getString(R.string.contact_permission_body), dialog().text)
        dialog().click()
        answerPermission(granted = true)
        val contacts = view(R.id.addconnection_recycler) as RecyclerView
        idleUntil { contacts.findViewWithTextIn("Sam") != null }
        val search = view(R.id.addconnection_search_edit_field) as EditText
        // The lowercase "wen" still matches Wendy, since she is clicked next, but filters Sam out.
        search.setText("wen")
        idleUntil { contacts.findViewWithTextIn("Sam") == null }
        contacts.findViewWithTextIn("Wendy")!!.performClick()
        // Cleared again, the search shows everyone, with the chosen contact still checked
        search.setText("")
        idleUntil { contacts.findViewWithTextIn("Sam") != null }
        assertTrue(contacts.findViewWithTextIn("Wendy")!!.findViewById<CheckBox>(R.id.addcontact_checkbox)!!.isChecked)
        view(R.id.addconnection_done_button).performClick()
        // Picks the number in the list dialog shown because Wendy has two numbers.
        dialog().pick(wendy.phone)
        dialog().click() // the number
        // The name dialog is filled in with the contact's name.
        idleUntil { (dialog().customView?.findViewById<EditText>(R.id.manual_name_edit))?.text?.toString() == "Wendy" }
        dialog().click() // the name
        assertEquals(activity.getString(R.string.contact_added_to_connections, "Wendy"), dialog().text)
        dialog().click()
        idleUntil { rowOf("Wendy") != null }
        assertNotNull(TestServer.backend.log.lastOrNull { it.startsWith("connect.add_wearer_to_monitor by monitor ${monitor.phone} -> ok") })

        // By a number that nobody uses yet: the server's answer is shown
        view(R.id.connections_add_button).performClick()
        // A new number that no account uses yet.
        activity.addManually(newPhone(), "Nobody")
        assertEquals(activity.getString(R.string.contact_not_using_connect, "Nobody"), dialog().text)
        dialog().click()

        // Refusals: one's own number, an existing connection
        view(R.id.connections_add_button).performClick()
        activity.addManually(monitor.phone, "Me")
        assertEquals(activity.getString(R.string.add_connection_cant_add_yourself), dialog().text)
        dialog().click()
        // No click on the add button first: after the refusal the add screen is still open.
        activity.addManually(known.phone, "Walter again")
        // This refusal puts its text in the dialog's title, not in its content.
        assertEquals(activity.getString(R.string.add_conection_already_registered_error), dialog().titleView.text.toString())
        dialog().click()

        // Edit name, then disconnect
        rowOf("Walter")!!.findViewById<View>(R.id.connection_more)!!.performClick()
        dialog().pick(activity.getString(R.string.connection_edit_name))
        dialog().inputEditText!!.setText("Grandpa")
        dialog().click()
        idleUntil { rowOf("Grandpa") != null }
        rowOf("Grandpa")!!.findViewById<View>(R.id.connection_more)!!.performClick()
        dialog().pick(activity.getString(R.string.connection_disconnect))
        assertEquals(activity.getString(R.string.connection_disconnect_confirm, "Grandpa"), dialog().text)
        dialog().click()
        idleUntil { rowOf("Grandpa") == null }
        assertNotNull(TestServer.backend.log.lastOrNull { it.startsWith("connect.disconnect_connection by monitor ${monitor.phone} -> ok") })
        // Also checks that the old name is no longer listed.
        assertNull(rowOf("Walter"))

        // Two added while the server can't be reached both stay listed, until a sync
        withServerUnreachable {
            // onErrorComplete lets each add that failed on the server finish, so the loop reaches
            // the second contact.
            listOf("First", "Second").forEach { get<ConnectionRepository>().addConnection(Contact(it, newPhone())).onErrorComplete().blockingAwait() }
        }
        idleUntil { rowOf("First") != null && rowOf("Second") != null }
    }
}
