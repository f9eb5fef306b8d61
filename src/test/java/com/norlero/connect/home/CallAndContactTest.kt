/*
 * Two tests of a monitor's home pager. In the first, with two connected wearers, one of them with
 * an account disabled on the server, the call button dials the other wearer's phone. The disabled
 * wearer's page shows the expired text and a contact-us sheet whose Call and Email items start a
 * dial and a send intent. In the second, a monitor with no wearers sees the empty text and only
 * the connect-now button, which opens connections in MainController's child router.
 */
package com.norlero.connect.home

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import com.kennyc.bottomsheet.BottomSheet
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.connections.ConnectionsController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAndContactTest {

    @Test
    fun monitorCallsAWearerAndContactsUsAboutAnExpiredAccount() {
        // The wearers connect before the monitor signs up, so the server already holds both
        // connections when the app first loads.
        val monitor = newPhone()
        val ann = OtherWearer("Ann")
        ann.connect(monitor)
        val cid = OtherWearer("Cid")
        cid.connect(monitor)
        TestServer.backend.setAccountDisabled(cid.phone, true)
        signUp(wearer = false, phone = monitor)
        val activity = startMain()
        // Each call takes the next started activity from the shadow, so every intent is read once.
        val started = { shadowOf(activity).nextStartedActivity }
        // Waits until a page exists for each of the two wearers.
        idleUntil { activity.pages().size == 2 }
        val annPage = activity.pages().single { it.text(R.id.home_txt_name) == "Ann" }
        // The other page is found by identity, since its name is not checked.
        val cidPage = activity.pages().single { it !== annPage }

        annPage.tap(R.id.call_button)
        started().let { assertEquals(listOf(Intent.ACTION_DIAL, "tel:${ann.phone}"), listOf(it.action, it.dataString)) }

        // Cid's account has expired: his page offers the contact-us sheet, to call or mail
        assertEquals("The Norlero account of Cid has expired.", cidPage.text(R.id.empty_text))
        for ((item, action) in listOf(0 to Intent.ACTION_DIAL, 1 to Intent.ACTION_SEND)) {
            // The sheet is opened again on every pass, so each item is picked from a freshly shown
            // sheet.
            cidPage.tap(R.id.contact_us)
            // The sheet's list is the first child of its content view, which is where the items
            // are read and clicked.
            val sheet = shownDialog { it is BottomSheet }.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
            assertEquals(listOf("Call", "Email"), (0..1).map { sheet.adapter.getItem(it).toString() })
            sheet.performItemClick(null, item, 0)
            assertEquals(action, started().action)
        }
    }

    @Test
    fun monitorWithoutWearersIsSentToConnectionsByConnectNow() {
        signUp(wearer = false)
        val activity = startMain()
        idleUntil { activity.pages().size == 1 }
        val page = activity.pages().single()
        assertEquals("You are not connected to any wearer.", page.text(R.id.empty_text))
        assertEquals(listOf(false, true), listOf(page.shown(R.id.contact_us), page.shown(R.id.connect_now_button)))
        page.tap(R.id.connect_now_button)
        val main = activity.top<MainController>()
        // The connections screen must end up in MainController's single child router, not on the
        // activity's router.
        idleUntil { main.childRouters.single().backstack.last().controller() is ConnectionsController }
    }
}
