/*
 * Runs the helper screen's four checks for the user's own paired band by refreshing repeatedly
 * while changing one input at a time. The rows are internet, Bluetooth, band connection and
 * battery. The first failing row is Unchecked, any rows after it stay None, and the result state
 * names the fix. The Internet object answers the internet check with its code: 503 fails it and
 * 204 passes it.
 */
package com.norlero.connect.home

import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.idleUntil
import com.norlero.connect.stubs.band.Band
import com.norlero.connect.ui.helper.HelperCheckboxState.Checked
import com.norlero.connect.ui.helper.HelperCheckboxState.None
import com.norlero.connect.ui.helper.HelperCheckboxState.Unchecked
import com.norlero.connect.ui.helper.HelperController
import com.norlero.connect.ui.helper.HelperResultState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelperChecksTest {
    @get:Rule val clock = TestClock()

    @Test
    fun checksRunInternetBluetoothBandBatteryInOrderAndStopAtTheFirstFailure() {
        // Points the JVM's HTTP proxy at the local server; the 503 makes the very first check
        // fail.
        Internet.reachable()
        Internet.code = 503
        val (band, me) = pairedBand(clock)
        val activity = startMain()
        // Tapping the status text opens the helper screen.
        activity.pages().single().tap(R.id.home_txt_status)
        val helper = activity.top<HelperController>()
        // Taps refresh, then waits, advancing the clock by one per check, for the expected result,
        // and returns the row states in order.
        val run = { result: HelperResultState ->
            helper.view!!.tap(R.id.helper_toolbar_refresh)
            idleUntil { clock.advance(1); helper.result() == result }
            helper.checks()
        }

        // With the internet check failing, no later check is marked at all.
        assertEquals(listOf(Unchecked, None, None, None), run(HelperResultState.FixInternet))
        // A later row names the check to fix first; the failing row opens its fix
        helper.view!!.tap(R.id.helper_battery_row)
        materialDialog("First fix: App connected to the internet").getActionButton(DialogAction.POSITIVE).performClick()
        helper.view!!.tap(R.id.helper_internet_row)
        materialDialog("Turn on mobile data or Wi-Fi").getActionButton(DialogAction.POSITIVE).performClick()

        Internet.code = 204
        band.battery(15)
        idleUntil { me().bandBattery == 15 }
        // At 15 % the battery row is the only failure.
        assertEquals(listOf(Checked, Checked, Checked, Unchecked), run(HelperResultState.FixLowBattery))
        band.battery(16)
        idleUntil { me().bandBattery == 16 }
        // One more percent, 16 %, passes, so every row is Checked.
        assertEquals(listOf(Checked, Checked, Checked, Checked), run(HelperResultState.Success))
        Band.phoneBluetooth(false)
        // Phone Bluetooth off makes the second row the first failure and leaves the band and
        // battery rows unmarked.
        assertEquals(listOf(Checked, Unchecked, None, None), run(HelperResultState.FixBluetooth))
    }
}
