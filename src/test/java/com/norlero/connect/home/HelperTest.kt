/*
 * With the internet check answered 204 and the user's own band paired and online, the helper
 * passes all four checks and offers three tries. The first try shows a button-press dialog. Buzz
 * writes two more values to the band's LED and vibration characteristic. Chat opens the chat
 * screen on top of the router.
 */
package com.norlero.connect.home

import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import com.norlero.connect.ui.chat.ChatController
import com.norlero.connect.ui.helper.HelperCheckboxState.Checked
import com.norlero.connect.ui.helper.HelperController
import com.norlero.connect.ui.helper.HelperResultState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelperTest {
    @get:Rule val clock = TestClock()

    @Test
    fun ownBandPassesEveryCheckAndTheTriesBuzzItAndOpenTheChat() {
        Internet.reachable()
        val (band, _) = pairedBand(clock)
        val activity = startMain()
        // Waits for "Band online" before opening the helper, so the checks run against a connected
        // band.
        idleUntil { activity.pages().single().text(R.id.home_txt_status) == "Band online" }
        activity.pages().single().tap(R.id.home_txt_status)
        val helper = activity.top<HelperController>()
        // Each check advances the clock by one, letting the helper's checks proceed until all
        // pass.
        idleUntil { clock.advance(1); helper.result() == HelperResultState.Success }
        assertEquals(listOf(Checked, Checked, Checked, Checked), helper.checks())
        // The toolbar title for one's own band is "My band".
        assertEquals("My band", helper.view!!.text(R.id.helper_toolbar_text))

        helper.view!!.tap(R.id.try_alerts_layout)
        materialDialog("Press the wristband button").getActionButton(DialogAction.POSITIVE).performClick()
        // Counts the writes made so far, so the buzz is measured only by the writes it adds.
        val before = band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID).size
        helper.view!!.tap(R.id.try_buzz_layout)
        // In the buzz dialog, the negative button sends the buzz.
        materialDialog("Send a buzz to your wristband.").getActionButton(DialogAction.NEGATIVE).performClick()
        // One buzz adds exactly two writes to that characteristic.
        idleUntil { band.written(BandDevice.CHARACTERISTIC_LED_VIBRATION_UUID).size == before + 2 }
        helper.view!!.tap(R.id.try_chat_layout)
        materialDialog("Send a message to check").getActionButton(DialogAction.NEGATIVE).performClick()
        // Passes only once the chat screen is attached on top of the router.
        activity.top<ChatController>()
    }
}
