/*
 * Covers both ends of a contact suggestion, each test acting as the account it makes last. As the
 * monitor, it suggests a phone contact from the chat and checks that the server received it. It
 * also checks that the wearer's own number and the monitor's own number are refused. As the
 * wearer, it adds the suggested person from the suggestion row in the chat. Server effects are
 * counted in TestServer.backend.log.
 */
package com.norlero.connect.chat

import android.support.v7.widget.RecyclerView
import android.view.View
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.chat.ChatController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuggestMonitorTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own new number for Sam.
     */
    private val sam = newPhone()

    /**
     * Counts successful suggestions by any account, so callers compare against a count taken
     * earlier.
     */
    private fun suggestions() = TestServer.backend.log.count { it.startsWith("connect.send_monitor_suggestion") && it.endsWith("-> ok") }

    @Test
    fun monitorSuggestsAContactToTheWearer() {
        val wearer = account(wearer = true)
        val monitor = account(wearer = false)
        val wearerId = wearer.act {
            Harrier.addMonitor(wearer.bandId!!, monitor.phone, "Mona").blockingGet()
            Harrier.getContactListWearer(wearer.bandId).blockingGet().result.wearerId
        }
        PhoneContacts.install("Sam" to sam)
        grantContacts()
        val activity = startMain()
        val chat = ChatController(wearerId)
        activity.push(chat)
        // Taken as a baseline, so entries logged earlier do not count.
        val before = suggestions()

        // The contact's number and name, confirmed in their dialogs, go to the server as a suggestion
        activity.view(R.id.chat_suggest_monitor_image).performClick()
        val contacts = activity.view(R.id.addconnection_recycler) as RecyclerView
        idleUntil { contacts.findViewWithTextIn("Sam") != null }
        contacts.findViewWithTextIn("Sam")!!.performClick()
        activity.view(R.id.addconnection_done_button).performClick()
        dialog().click() // the number
        dialog().click() // the name
        // Finishing the suggestion returns to the chat.
        idleUntil { activity.router().backstack.last().controller() === chat }
        assertEquals(before + 1, suggestions())

        // Neither the wearer's own number nor one's own can be suggested
        activity.view(R.id.chat_suggest_monitor_image).performClick()
        activity.addManually(wearer.phone, "Wendy")
        assertEquals(activity.getString(R.string.share_connection_cant_suggest_wearer, "Wendy"), dialog().text)
        dialog().click()
        activity.addManually(monitor.phone, "Me")
        assertEquals(activity.getString(R.string.add_connection_cant_add_yourself), dialog().text)
        dialog().click()
        // Still only the one suggestion: neither refusal reached the server.
        assertEquals(before + 1, suggestions())
        // After the refusals the add screen stays open.
        assert(activity.router().backstack.last().controller() is AddConnectionController)
    }

    @Test
    fun wearerAddsTheSuggestedMonitor() {
        val monitor = account(wearer = false)
        // The wearer is made last, so Harrier calls made without act run as the wearer.
        val wearer = account(wearer = true)
        val wearerId = Harrier.run {
            addMonitor(wearer.bandId!!, monitor.phone, "Mona").blockingGet()
            getContactListWearer(wearer.bandId).blockingGet().result.wearerId
        }
        monitor.act { Harrier.sendMonitorSuggestion(monitor.phone, wearerId, sam, "Sam").blockingGet() }
        val activity = startMain()
        val chat = ChatController(0)
        activity.push(chat)
        val recycler = chat.view!!.findViewById<RecyclerView>(R.id.chat_recycler)!!
        // Finds the row showing Sam and the add button inside it, or null while the row is not
        // shown.
        val add = { recycler.findViewWithTextIn("Sam")?.findViewById<View>(R.id.contact_suggest_contact_button) }

        idleUntil { add()?.visibility == View.VISIBLE }
        add()!!.performClick()
        assertEquals(activity.getString(R.string.suggest_monitor_confirmation_dialog, "Sam"), dialog().text)
        dialog().click()
        idleUntil { add()?.visibility == View.GONE }
        // Two additions by the wearer: the monitor added before the app started, and Sam added
        // through the button.
        assertEquals(2, TestServer.backend.log.count { it.startsWith("connect.add_monitor_to_wearer by wearer ${wearer.phone} -> ok") })
    }
}
