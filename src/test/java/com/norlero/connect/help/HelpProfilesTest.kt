/*
 * Checks how the help list differs by profile. Pushed on its own during onboarding, it shows its
 * toolbar and only the tutorials and version row, and an in-app link inside a tutorial starts
 * nothing and leaves the tutorial on top. As a signed-up monitor's help tab, it hides the toolbar
 * and adds a Settings row between separators but no band row. A band link followed from a tutorial
 * there also leaves the tutorial on top.
 */
package com.norlero.connect.help

import android.support.v7.widget.Toolbar
import android.view.View
import com.norlero.connect.R
import com.norlero.connect.signUp
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.help.HelpController
import com.norlero.connect.ui.help.TutorialController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpProfilesTest {

    @Test
    fun helpRowsAndInAppLinksPerProfile() {
        // During onboarding: tutorials and version only, with a toolbar; in-app links wait for the sign-up
        val onboarding = launchApp()
        onboarding.router.pushController(HelpController(true).withHorizontalTransaction())
        val help = onboarding.top<HelpController>().view!!
        // The list opens with a separator, rendered as "-", followed by the tutorials and the
        // version row.
        assertEquals(listOf("-") + tutorials + "v1.3.0", help.rows())
        assertEquals(View.VISIBLE, help.findViewById<Toolbar>(R.id.help_toolbar)!!.visibility)
        val connections = onboarding.read("Adding connections")
        // follow has already asserted that the web view client handled the link. A null result
        // means no activity was started, and the next line shows no screen was pushed either.
        assertEquals(null, onboarding.follow(connections, "connect:addconnection"))
        assertTrue(onboarding.top<Any>() is TutorialController)

        // A monitor: no My band row, and no band screen to link to
        signUp(wearer = false)
        val monitor = launchApp()
        monitor.findViewById<View>(R.id.action_help)!!.performClick()
        val tab = monitor.top<MainController>().view!!
        assertEquals(listOf("-", "Settings", "-") + tutorials + "v1.3.0", tab.rows())
        assertEquals(View.GONE, tab.findViewById<Toolbar>(R.id.help_toolbar)!!.visibility)
        // The returned intent is not checked. What matters is that the tutorial stays on top,
        // since a monitor has no band screen to open.
        monitor.follow(monitor.read("Introduction"), "connect:mywristband")
        assertTrue(monitor.top<Any>() is TutorialController)
    }
}
