/*
 * Covers the battery-optimisation whitelist prompt shown at launch. A signed-up wearer not yet
 * exempt sees it, cannot dismiss it with Back, and its positive button starts the system request
 * to ignore optimisations for this package. A monitor sees no prompt. Neither does a wearer whose
 * package the shadow PowerManager already reports as exempt.
 */
package com.norlero.connect.help

import android.os.PowerManager
import android.provider.Settings
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.signUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BatteryPromptTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * ShadowDialog keeps every dialog shown during the test, so only dialogs still showing and
     * carrying the prompt's content text are counted.
     */
    private fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
            .filter { it.isShowing && it.contentView?.text.toString() == app.getString(R.string.dialog_battery_whitelist_content) }

    @Test
    fun wearerIsAskedToWhitelistTheApp() {
        signUp(wearer = true, bandId = "BAND-3")
        val activity = launchApp()
        val prompt = prompts().single()
        // Back must leave the prompt up, so it cannot be skipped that way.
        prompt.onBackPressed()
        assertTrue(prompt.isShowing)
        prompt.getActionButton(DialogAction.POSITIVE).performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:com.norlero.connect", request.action to request.dataString)
    }

    @Test
    fun noPromptForAMonitorOrAWhitelistedWearer() {
        signUp(wearer = false)
        launchApp()
        assertEquals(0, prompts().size)
        signUp(wearer = true, bandId = "BAND-4")
        // The exemption is set before the second launch, so that launch's check already sees the
        // package as ignoring optimisations.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.norlero.connect", true)
        launchApp()
        assertEquals(0, prompts().size)
    }
}
