/*
 * Takes a wearer with a paired band through the help tab. It checks the tab's rows, including the
 * band row and a version line ending with the stored band identifier, then the band sub-tutorial
 * list and a tutorial page loaded from the app's assets. Finally it checks how the page's web view
 * client routes each link: dial, view, and mail with a prefilled body, each started as an intent,
 * and in-app links that push the band or add-connection screen.
 */
package com.norlero.connect.help

import android.content.Intent
import android.view.View
import com.norlero.connect.R
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.band.MyBandController
import com.norlero.connect.ui.help.SubTutorialController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    /**
     * The clock rule is handed to pairedBand, which sets up the band and the stored identifiers
     * read below.
     */
    @get:Rule
    val clock = TestClock()

    @Test
    fun wearerReadsTutorialsAndFollowsTheirLinks() {
        pairedBand(clock)
        val activity = launchApp()
        activity.findViewById<View>(R.id.action_help)!!.performClick()
        val help = activity.top<MainController>().view!!
        // The version row ends with bandUbin as stored by pairedBand, so its expected text is
        // built from Persistency rather than written out.
        assertEquals(listOf("-", "My band", "Settings", "-") + tutorials + "v1.3.0 - Wristband: ${Persistency.bandUbin}", help.rows())

        help.tapRow("Norlero wristband")
        val wristband = activity.top<SubTutorialController>().view!!
        // The sub-tutorial list has its own separators at both ends.
        assertEquals(listOf("-", "What's in the box", "Norlero wristband help", "Charging", "Connect a norlero wristband", "-"), wristband.rows())
        val page = activity.read("Norlero wristband help")
        assertEquals("file:///android_asset/helpTutorials/bandhelp.html", shadowOf(page).lastLoadedUrl)

        // Each follow asserts that the client handled the URL itself, and returns the intent the
        // activity started for it.
        activity.follow(page, "tel:0123456")!!.run { assertEquals(Intent.ACTION_DIAL to "tel:0123456", action to dataString) }
        activity.follow(page, "http://company.example/")!!.run { assertEquals(Intent.ACTION_VIEW to "http://company.example/", action to dataString) }
        activity.follow(page, "mailto:support@company.example")!!.run {
            assertEquals(Intent.ACTION_SENDTO to "mailto:support@company.example", action to dataString)
            // Only the start of the mail body is checked: app name, version and the stored band
            // serial, then a newline.
            assertTrue(getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Connect 1.3.0 ${Persistency.bandSerial}\n"))
        }
        activity.follow(page, "connect:mywristband")
        assertTrue(activity.top<Any>() is MyBandController)
        // Pops the band screen so the tutorial page is on top again before the next link is
        // followed.
        activity.router.popCurrentController()
        activity.follow(page, "connect:addconnection")
        assertTrue(activity.top<Any>() is AddConnectionController)
    }
}
