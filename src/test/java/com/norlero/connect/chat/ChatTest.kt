package com.norlero.connect.chat

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.features.wearer.WearerManager
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.ui.chat.ChatAdapter
import com.norlero.connect.ui.chat.ChatController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatTest : KoinComponent {

    @Test
    fun monitorReadsTheWearersChatPageByPage() {
        val wearer = account(wearer = true)
        val monitor = account(wearer = false)
        val band = wearer.bandId!!
        val wearerId = wearer.act {
            repeat(5) { Harrier.sendChatMessageWearer(band, "old $it", it + 1L).blockingGet() }
            Thread.sleep(1100)
            Harrier.addMonitor(band, monitor.phone, "Mona").blockingGet()
            Harrier.statusUpdateWearer(StatusUpdateType.Panic, enqueue = false).blockingGet()
            repeat(16) { Harrier.sendChatMessageWearer(band, "new $it", it + 10L).blockingGet() }
            Harrier.getContactListWearer(band).blockingGet().result.wearerId
        }
        Harrier.sendBuzz(monitor.phone, wearerId).blockingGet()
        Harrier.sendMonitorSuggestion(monitor.phone, wearerId, newPhone(), "Sam").blockingGet()

        val activity = startMain()
        var wearers = emptyList<Wearer>()
        get<WearerManager>().getWearers().subscribe { wearers = it }
        idleUntil { wearers.any { it.userId == wearerId } }
        val chat = ChatController(wearerId)
        activity.push(chat)
        val recycler = chat.view!!.findViewById<RecyclerView>(R.id.chat_recycler)!!
        val adapter = recycler.adapter as ChatAdapter
        val types = { (0 until adapter.itemCount).map { adapter.getItemViewType(it) } }

        // The newest page, newest first: suggestion, buzz, 16 messages of the wearer, the alert and the new
        // connection; no time mark, as nothing is 15 minutes apart
        idleUntil { adapter.itemCount == 20 }
        assertEquals(listOf(ChatAdapter.SUGGEST_MONITOR_HOLDER, ChatAdapter.BUZZ_HOLDER) + List(16) { ChatAdapter.CONTACT_MESSAGE_HOLDER } +
            listOf(ChatAdapter.ALERT_HOLDER, ChatAdapter.CONNECTION_HOLDER), types())
        assertEquals("Wendy", (chat.view as ViewGroup).text(R.id.chat_toolbar_text))

        // Scrolling to the top loads the older page, whose first message opens the chat with a time mark
        recycler.scrollToPosition(adapter.itemCount - 1)
        idleUntil { adapter.itemCount == 26 }
        assertEquals(List(5) { ChatAdapter.CONTACT_MESSAGE_HOLDER } + ChatAdapter.TIME_MARK, types().takeLast(6))

        // The read mark is the newest event: nothing is unread, also after a new message is read
        val repository = get<ChatRepository>()
        assertEquals(false, repository.hasUnreadMessages(wearerId).blockingFirst())
        activity.router().popCurrentController()
        Thread.sleep(1100)
        wearer.act { Harrier.sendChatMessageWearer(band, "later", 99L).blockingGet() }
        // synced as a push would; again, as the sync after the wearer's own send may store it as the app's own chat
        idleUntil { repository.syncEvents(wearerId).blockingAwait(); wearers.first { it.userId == wearerId }.unreadMessages }
        activity.push(ChatController(wearerId))
        idleUntil { !wearers.first { it.userId == wearerId }.unreadMessages }
    }

    @Test
    fun aChatSyncThatFailsLeavesLaterWearerChangesSyncing() {
        val clock = TestScheduler().also { s -> RxJavaPlugins.setComputationSchedulerHandler { s } }
        try {
            val (left, stays) = listOf("Wendy", "Will").map { account(wearer = true, name = it) }
            val monitor = account(wearer = false)
            val connect = { w: Account -> w.act { Harrier.addMonitor(w.bandId!!, monitor.phone, "Mona").blockingGet() } }
            val chatSyncs = { outcome: String -> TestServer.backend.log.count { it.startsWith("connect.get_chat_events by monitor ${monitor.phone} -> $outcome") } }
            connect(left)
            connect(stays)
            var wearers = emptyList<Wearer>()
            get<WearerManager>().getWearers().subscribe { wearers = it }
            idleUntil { wearers.size == 2 }

            // Before the chats sync, one wearer drops the monitor: that chat's sync fails
            left.act { Harrier.disconnectMonitor(Harrier.getContactListWearer(left.bandId!!).blockingGet().result.connections.single().userId, left.bandId!!).blockingGet() }
            idleUntil { clock.advanceTimeBy(1, TimeUnit.SECONDS); chatSyncs("error") == 1 }
            Thread.sleep(500) // for the refusal to reach the app
            // The next change, the connection gone, syncs the other chat
            val synced = chatSyncs("ok")
            get<ConnectionRepository>().syncConnections()
            idleUntil { clock.advanceTimeBy(1, TimeUnit.SECONDS); chatSyncs("ok") == synced + 1 }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }
}
