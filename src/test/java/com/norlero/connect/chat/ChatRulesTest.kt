/*
 * Checks three rules of the app with Robolectric supplying Android. The first is how ChatAdapter
 * turns a newest-first list of events into rows with time marks, and how it passes taps on the
 * user's own messages to its listener. The second is how ContactDeviceDataSource reads the device
 * contacts into one entry per name with normalized numbers. The third is which connection changes
 * make ConnectionChangeDialogs show a dialog. Each test first sets the Persistency values that the
 * code under test reads: the profile phone, the profile country and the wearer flag.
 */
package com.norlero.connect.chat

import android.app.Activity
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.dialog.ConnectionChangeDialogs
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.chat.model.Message
import com.norlero.connect.features.chat.model.MessageState
import com.norlero.connect.features.connections.datasource.device.ContactDeviceDataSource
import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.features.connections.model.AccountType
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState
import com.norlero.connect.features.connections.model.WearerType
import com.norlero.connect.features.connections.util.ConnectionChange
import com.norlero.connect.ui.chat.ChatAdapter
import com.norlero.connect.ui.chat.ChatAdapter.Companion.ALERT_HOLDER
import com.norlero.connect.ui.chat.ChatAdapter.Companion.CONTACT_MESSAGE_HOLDER
import com.norlero.connect.ui.chat.ChatAdapter.Companion.MY_MESSAGE_HOLDER
import com.norlero.connect.ui.chat.ChatAdapter.Companion.TIME_MARK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    /**
     * Every message has the same text pattern, name and state, so only the id, the time and the
     * sender's phone differ between rows.
     */
    private fun message(id: Long, minute: Int, phone: String) =
        ChatEvent.Message(Message(id, "m$id", phone, "N", at(minute), MessageState.error, null))

    /**
     * Adds the minute offset to a fixed minute count and converts to milliseconds, so events are
     * whole minutes apart: at(16) is exactly 960,000 ms after at(0).
     */
    private fun at(minute: Int) = Date((28_000_000L + minute) * 60_000L)

    @Test
    fun timeMarksPrecedeMessagesOver15MinutesAfterTheEventBeforeAndMineAreTold() {
        // Messages sent from this number are the user's own and become MY_MESSAGE_HOLDER rows; the
        // one from the number ending 0002 becomes a CONTACT_MESSAGE_HOLDER row.
        Persistency.profilePhone = "+16505550001"
        val tapped = mutableListOf<Long>()
        val adapter = ChatAdapter(object : ChatAdapter.Listener {
            override fun onMyMessageClicked(event: ChatEvent.Message) { tapped += event.id }
            override fun onAddContactClicked(event: ChatEvent.SuggestMonitor) {}
        })
        // Newest first: the first message, one 16 minutes later, one exactly 15 minutes later, an alert 30
        // minutes later and a message 10 minutes after the alert
        val events = listOf(
            message(5, 71, "+16505550001"),
            ChatEvent.PendingAlert(4, at(61), AlertType.Panic, 7),
            message(3, 31, "+16505550001"),
            message(2, 16, "+16505550002"),
            message(1, 0, "+16505550001"))
        adapter.setItems(events, emptyList(), null)

        // Traced from oldest to newest: message 1 is the oldest and gets a time mark. Message 2 at
        // minute 16 is 16 minutes after it, so a mark follows message 2. Message 3 at minute 31 is
        // exactly 15 minutes after message 2, which is not over 15, so it gets none. The alert
        // takes no mark because marks go only with messages. Message 5 is measured from the alert,
        // 10 minutes earlier, so it gets none even though it is 40 minutes after message 3.
        assertEquals(listOf(MY_MESSAGE_HOLDER, ALERT_HOLDER, MY_MESSAGE_HOLDER, CONTACT_MESSAGE_HOLDER, TIME_MARK, MY_MESSAGE_HOLDER, TIME_MARK),
            (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        // A tap reaches the message of its row, below the time marks
        adapter.onMyMessageClicked(5)
        // The argument is an adapter position. Position 5 is message 1, so the listener receives
        // id 1. Position 4 is a time mark and reaches no listener.
        adapter.onMyMessageClicked(4)
        assertEquals(listOf(1L), tapped)
    }

    @Test
    fun phoneContactsMergeByNameWithTheUsersCountryPrefixed() {
        Persistency.profilePhoneCountry = "1"
        // Ann's first number has no country code and gets the +1 prefix, which makes it equal to
        // her second number, so only one copy is kept. Spaces are removed everywhere, giving
        // +442079460000 for Bob.
        PhoneContacts.install("Bob" to "+44 20 7946 0000", "Ann" to "650 555 0100", "Ann" to "+16505550100", "Ann" to "+1 650 555 0101")
        // The data source queries the contacts provider, which here is PhoneContacts serving the
        // rows just installed.
        val contacts = ContactDeviceDataSource(RuntimeEnvironment.getApplication()).getContacts().blockingGet()
        assertEquals(listOf("Ann" to listOf("+16505550100", "+16505550101"), "Bob" to listOf("+442079460000")),
            contacts.map { it.name to it.phoneNumbers })
    }

    @Test
    fun onlyAWearerIsAskedAboutAChangeAndOnlyOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connection = Connection(3, "Mona", "+16505550003", null, AccountType.monitor, AccountState.VERIFIED, ConnectionState.PENDING, false, WearerType.Band)
        // ShadowDialog keeps every dialog shown so far in the test, so the count only grows; that
        // is why the monitor case is checked first, while the count is still zero.
        val dialogs = { ShadowDialog.getShownDialogs().size }

        Persistency.isWearerProfile = false
        ConnectionChangeDialogs.show(activity, ConnectionChange.Pending(connection))
        assertEquals(0, dialogs())

        Persistency.isWearerProfile = true
        val pending = ConnectionChange.Pending(connection)
        ConnectionChangeDialogs.show(activity, pending)
        ConnectionChangeDialogs.show(activity, pending)
        listOf(ConnectionChange.Accepted(connection), ConnectionChange.Declined(connection), ConnectionChange.Deleted(connection))
            .forEach { ConnectionChangeDialogs.show(activity, it) }
        ConnectionChangeDialogs.show(activity, ConnectionChange.PendingRegistration(connection))
        // Six calls, two of them with the same Pending value, must end in two dialogs in all.
        assertEquals(2, dialogs())
        // Checks that no dialog closed an earlier one.
        assertTrue(ShadowDialog.getShownDialogs().all { it.isShowing })
    }
}
