/*
 * Checks two prompts the app shows at start. On the scan screen with Bluetooth off, a dialog
 * appears whose yes button turns Bluetooth on. When the MIUI hidden-apps settings screen can be
 * resolved, the app prompts for it once: yes opens that screen for this package, and a second
 * launch does not prompt again.
 */
package com.norlero.connect.signup

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.newPhone
import com.norlero.connect.ui.onboarding.OnboardingScanController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    /**
     * The application context, used for its strings and its package manager.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun yesOnTheBluetoothOffDialogTurnsBluetoothOn() {
        // Bluetooth starts off, so the scan screen must show the Bluetooth-off dialog.
        wearerPhone(bluetooth = false)
        TestServer.backend
        val activity = launchApp()
        activity.enterNameAndPhone(wearer = true, name = "Wendy", phone = newPhone())
        activity.shows<OnboardingScanController>()
        val dialog = shownDialog()!!
        assertEquals(app.getString(R.string.bt_off_title), dialog.titleView.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
    }

    @Test
    fun miuiPermissionPromptShowsOnce() {
        val action = "miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY"
        // Registers an activity for the MIUI action, so the intent resolves in Robolectric's
        // package manager, which knows no activity for it otherwise.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.miui.securitycenter"; name = "HiddenAppsConfig" } })
        // ShadowDialog keeps every dialog shown during the test, across both launches, so the size
        // of this list counts the prompts shown in total.
        fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
                .filter { it.titleView.text == app.getString(R.string.miui_permissions_dialog_title) }

        val activity = launchApp()
        prompts().single().getActionButton(DialogAction.POSITIVE).performClick()
        // The started intent must carry the MIUI action and this app's package name as
        // "package_name"; comparing the pairs checks both at once.
        shadowOf(activity).nextStartedActivity.apply { assertEquals(action to app.packageName, action to getStringExtra("package_name")) }
        launchApp()
        // Still one prompt after the second launch, so the second start showed none.
        assertEquals(1, prompts().size)
    }
}
