/*
 * A monitor connected to two wearers gets one home page each. One wearer's panic alert shows on
 * that wearer's page with a "Resolved" button, while the other page has no alert. The page
 * indicator holds one avatar per wearer, with a badge on the wearer who has the alert, and tapping
 * an avatar turns the pager to that page. After the monitor opens and leaves one wearer's chat, a
 * newer message from that wearer shows the unread mark once chat events are synced, and that
 * wearer's badge appears too.
 */
package com.norlero.connect.home

import android.support.v4.view.ViewPager
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import com.norlero.connect.ui.chat.ChatController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeMonitorTest : KoinComponent {

    @Test
    fun monitorSeesAPagePerWearerWithTheirAlertsUnreadBadgesAndIndicator() {
        val monitor = newPhone()
        val ann = OtherWearer("Ann")
        val annId = ann.connect(monitor)
        val bob = OtherWearer("Bob")
        bob.connect(monitor)
        // Sent before the monitor signs up, so the panic alert is already there on the first load.
        bob.status(StatusUpdateType.Panic)
        signUp(wearer = false, phone = monitor)
        val activity = startMain()
        // Pages are found by the name they show, since the test does not fix their order.
        val page = { name: String -> activity.pages().single { it.text(R.id.home_txt_name) == name } }
        idleUntil { activity.pages().size == 2 && page("Bob").shown(R.id.alert_layout) }
        assertEquals("Bob sent a panic alert", page("Bob").text(R.id.alert_message))
        assertEquals("Resolved", page("Bob").text(R.id.alert_button))
        assertEquals(false, page("Ann").shown(R.id.alert_layout))

        // One avatar a wearer, with a badge for Bob's alert; a tap turns to that page
        val indicator = { activity.findViewById<ViewGroup>(R.id.home_page_indicator_layout)!! }
        // For each avatar in the indicator, its second child is taken as the badge and checked for
        // being shown.
        val badges = { indicator().let { i -> (0 until i.childCount).map { (i.getChildAt(it) as ViewGroup).getChildAt(1).isShown } } }
        val bobAt = activity.pages().indexOf(page("Bob"))
        // With two pages the expected list is [bobAt == 0, bobAt == 1]; with Bob at 1 that gives
        // [false, true].
        assertEquals(listOf(0, 1).map { it == bobAt }, badges())
        indicator().getChildAt(bobAt).performClick()
        idleUntil { activity.findViewById<ViewPager>(R.id.home_pager)!!.currentItem == bobAt }

        // Ann writes after the monitor read her chat: her page shows the unread mark once the chat syncs
        page("Ann").tap(R.id.chat_button)
        activity.top<ChatController>()
        activity.onBackPressed()
        // Lets more than a second of wall-clock time pass after the chat was left, before the
        // wearer writes.
        Thread.sleep(1100)
        // Sent under the wearer's key, as the wearer's own app would send it.
        ann.act { Harrier.sendChatMessageWearer(ann.band, "Hi", 1L).await() }
        get<ChatRepository>().syncEvents(annId).blockingAwait()
        idleUntil { page("Ann").shown(R.id.chat_message_indicator) }
        // Now both avatars carry a badge: one for the alert and one for the unread chat.
        assertEquals(listOf(true, true), badges())
    }
}
