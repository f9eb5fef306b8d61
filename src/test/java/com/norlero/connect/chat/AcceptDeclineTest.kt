/*
 * Checks the wearer's side of connection requests. Two monitors ask to connect, the main screen
 * shows one dialog per request with Max's first, and declining Max and accepting Mona reaches the
 * server. A PendingRegistration change for Mona, emitted on the repository, then shows one more
 * dialog.
 */
package com.norlero.connect.chat

import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.ConnectionState
import com.norlero.connect.features.connections.util.ConnectionChange
import com.norlero.connect.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcceptDeclineTest : KoinComponent {

    @Test
    fun wearerAcceptsOneMonitorAndDeclinesAnother() {
        val mona = account(wearer = false, name = "Mona")
        val max = account(wearer = false, name = "Max")
        val wearer = account(wearer = true)
        // Each monitor asks the wearer to connect through Harrier.addWearer before the wearer's
        // app starts.
        mona.act { Harrier.addWearer(mona.phone, wearer.phone).blockingGet() }
        max.act { Harrier.addWearer(max.phone, wearer.phone).blockingGet() }
        // Reads each connection's state from the server's copy of the wearer's contact list, keyed
        // by monitor name.
        val states = { Harrier.getContactListWearer(wearer.bandId!!).blockingGet().result.connections.associate { it.name to it.connectionState } }
        val activity = startMain()

        assertEquals(activity.getString(R.string.connection_would_like_to_connect, "Max"), dialog().text)
        // NEGATIVE declines Max; the next dialog then shows Mona's request.
        dialog().click(DialogAction.NEGATIVE)
        assertEquals(activity.getString(R.string.connection_would_like_to_connect, "Mona"), dialog().text)
        // The default action accepts Mona.
        dialog().click()
        idleUntil { states() == mapOf("Mona" to ConnectionState.ACCEPTED, "Max" to ConnectionState.DECLINED) }

        // A monitor accepted by the server before finishing the sign-up: the wearer is told once
        val repository = get<ConnectionRepository>()
        // The syncs after the two answers may land out of order; a later one, as the server's push after a change
        // starts, brings the list up to date
        idleUntil { repository.syncConnections(); Thread.sleep(200); repository.connections.blockingFirst().any { it.name == "Mona" && it.connectionState == ConnectionState.ACCEPTED } }
        // Mona's connection is wrapped as a change and emitted by hand, which is what the dialog
        // asserted below reacts to.
        val change = ConnectionChange.PendingRegistration(repository.connections.blockingFirst().first { it.name == "Mona" })
        repository.lastConnectionChanges.onNext(change)
        assertEquals(activity.getString(R.string.as_soon_as_connection_has_connect, "Mona"), dialog().text)
        // Closes the dialog.
        dialog().click()
    }
}
