/*
 * Checks, against the test backend, how a monitor's chat shows a sent message's state through the
 * icon on the newest row. A message is pending first, then done after the server takes it and the
 * chat syncs. Blank text sends nothing. With no network the message ends in the error state, and
 * tapping it explains why. Each state is read as the drawable resource the row's state icon was
 * created from.
 */
package com.norlero.connect.chat

import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageView
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.common.util.AppState
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.idleUntil
import com.norlero.connect.ui.chat.ChatAdapter
import com.norlero.connect.ui.chat.ChatController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendMessageTest {

    @Test
    fun monitorSendsMessagesOnlineAndOffline() {
        val wearer = account(wearer = true)
        val monitor = account(wearer = false)
        val wearerId = wearer.act {
            Harrier.addMonitor(wearer.bandId!!, monitor.phone, "Mona").blockingGet()
            Harrier.getContactListWearer(wearer.bandId).blockingGet().result.wearerId
        }
        val activity = startMain()
        val chat = ChatController(wearerId)
        activity.push(chat)
        val view = chat.view!!
        val recycler = view.findViewById<RecyclerView>(R.id.chat_recycler)!!
        val field = view.findViewById<EditText>(R.id.chat_edit_field)!!
        val send = { text: String -> field.setText(text); view.findViewById<android.view.View>(R.id.chat_send_btn)!!.performClick() }
        // Before anything is sent, the only row is the connection event.
        idleUntil { recycler.adapter!!.itemCount == 1 } // the connection event
        // Position 0 holds the newest event, so it is the message just sent.
        val newest = { recycler.findViewHolderForAdapterPosition(0)?.itemView }
        val state = { shadowOf(newest()!!.findViewById<ImageView>(R.id.my_message_state)!!.drawable).createdFromResId }
        // Counts every send request this monitor made to the server.
        val sentToServer = { TestServer.backend.log.count { it.startsWith("connect.send_chat_message by monitor ${monitor.phone}") } }

        // Pending at once, while the server is still busy; sent after the server took it and the chat synced
        synchronized(TestServer.backend) {
            send("Hello Wendy")
            idleUntil { recycler.adapter!!.getItemViewType(0) == ChatAdapter.MY_MESSAGE_HOLDER && newest() != null }
            assertEquals(R.drawable.ic_schedule_black_24dp, state())
            assertEquals("", field.text.toString())
        }
        idleUntil { state() == R.drawable.ic_done_black_24dp }
        assertEquals(1, sentToServer())
        // The connection event plus the one message sent.
        assertEquals(2, recycler.adapter!!.itemCount)

        // Blank text sends nothing
        send("")
        send("   ")
        // Runs one idle pass so that any row wrongly added by a blank send would show up.
        idleUntil { true }
        assertEquals(2, recycler.adapter!!.itemCount)

        // Offline the message ends in the error state, and a tap on it tells so
        AppState.hasNetwork = false
        send("Are you there?")
        idleUntil { recycler.adapter!!.itemCount == 3 && state() == R.drawable.ic_error_black_24dp }
        newest()!!.performClick()
        assertEquals(activity.getString(R.string.send_message_error), dialog().text)
        // Still one: the offline message never reached the server.
        assertEquals(1, sentToServer())
    }
}
