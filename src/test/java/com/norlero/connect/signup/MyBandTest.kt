/*
 * Takes a wearer with a paired band into My band through the help tab, disconnects the band and
 * pairs it again. Disconnecting must reach the server as a successful unregister_wearer and clear
 * the paired state. Reconnecting opens the scan screen in repairing mode, goes through the code
 * screen again and ends on the main screen with the same band serial stored. The TestClock rule
 * lets the scan's 15 s end be advanced without waiting.
 */
package com.norlero.connect.signup

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.idleUntil
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.band.MyBandController
import com.norlero.connect.ui.onboarding.OnboardingScanController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyBandTest {
    /**
     * The same clock goes to pairedBand and to scan.find, which advances it by 15 to end the scan.
     */
    @get:Rule val clock = TestClock()

    @Test
    fun wearerDisconnectsTheBandAndPairsItAgain() {
        // Sets up the phone with the battery at 80 %, location granted and Bluetooth on.
        wearerPhone()
        val (band, _) = pairedBand(clock)
        val phone = Persistency.profilePhone
        val app = launchApp()
        val main = app.shows<MainController>()
        main.find<BottomNavigationView>(R.id.home_bottom_nav).selectedItemId = R.id.action_help
        // The recycler has no child rows until it is measured and laid out, so each retry lays it
        // out at 1000 by 4000 and clicks the "My band" row. The block gives null while the
        // recycler or the row is missing, so idleUntil retries until the click is made.
        idleUntil {
            main.view!!.findViewById<RecyclerView>(R.id.help_recycler)?.run {
                measure(0, 0)
                layout(0, 0, 1000, 4000)
                (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.help_txt_item)?.text == "My band" }?.performClick()
            } != null
        }

        val myBand = app.shows<MyBandController>()
        val connection = myBand.find<TextView>(R.id.myband_connection_text)
        // Waits for the connected state to show before tapping disconnect.
        idleUntil { connection.text == "Disconnect wristband" }
        // The version line ends with the UBIN the server's lookup gives for the band's serial.
        assertEquals("v1.3.0 - Wristband: ${ubinOf(band)}", myBand.find<TextView>(R.id.myband_version_text).text.toString())
        connection.performClick()
        shownDialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        // Both the button text and the server's log line for this wearer's successful
        // unregister_wearer must appear.
        idleUntil { connection.text == "Connect a wristband" && TestServer.backend.log.any { it == "connect.unregister_wearer by wearer $phone -> ok" } }
        assertFalse(Persistency.isPaired())

        connection.performClick()
        val scan = app.shows<OnboardingScanController>()
        // Connecting again from My band puts the app in repairing mode.
        assertTrue(Persistency.needsRepairing())
        // Waits until the band is listed with its friendly name, then ends the scan.
        scan.find(clock, band)
        shownDialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { scan.enabled(R.id.scan_btn_next) }
        scan.click(R.id.scan_btn_next)
        // Re-pairing passes through the code screen again, using the code the server holds for the
        // same phone.
        app.enterCode(phone)
        app.shows<MainController>()
        assertEquals(band.serial, Persistency.bandSerial)
        assertFalse(Persistency.needsRepairing())
    }
}
