/*
 * For a monitor, the helper screen about another wearer's band is filled from what that wearer's
 * phone sent to the server, with no band paired on the monitor's device. The wearer's status
 * update is sent before the monitor signs up, so the helper already has it when opened. The
 * Bluetooth fix dialog offers a call to that wearer.
 */
package com.norlero.connect.home

import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import com.norlero.connect.ui.helper.HelperCheckboxState.Checked
import com.norlero.connect.ui.helper.HelperCheckboxState.None
import com.norlero.connect.ui.helper.HelperCheckboxState.Unchecked
import com.norlero.connect.ui.helper.HelperController
import com.norlero.connect.ui.helper.HelperResultState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelperOtherWearerTest {

    @Test
    fun anotherWearersBandInfoComesFromTheServerAndTheFixOffersACall() {
        val monitor = newPhone()
        val ann = OtherWearer("Ann")
        ann.connect(monitor)
        // Ann's phone reports Bluetooth off
        ann.status(StatusUpdateType.GeneralUpdate)
        signUp(wearer = false, phone = monitor)
        val activity = startMain()
        idleUntil { activity.pages().singleOrNull()?.text(R.id.home_txt_name) == "Ann" }
        activity.pages().single().tap(R.id.home_txt_status)
        val helper = activity.top<HelperController>()
        // No test clock is used here; the wait does not advance time.
        idleUntil { helper.result() == HelperResultState.FixBluetooth }
        // Internet passes, Bluetooth fails, and the remaining rows are not checked.
        assertEquals(listOf(Checked, Unchecked, None, None), helper.checks())
        // The toolbar names the other wearer instead of saying "My band".
        assertEquals("Wristband of Ann", helper.view!!.text(R.id.helper_toolbar_text))

        helper.view!!.tap(R.id.helper_fix_text)
        // The negative button of this fix dialog is the call action.
        materialDialog("Bluetooth is off on the phone of Ann.").getActionButton(DialogAction.NEGATIVE).performClick()
        // The started activity's data is a tel: URI built from the wearer's phone number.
        assertEquals("tel:${ann.phone}", shadowOf(activity).nextStartedActivity.dataString)
    }
}
