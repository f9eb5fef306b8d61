/*
 * Starts the app the way a launcher does, using the activity the manifest marks as launcher rather
 * than naming one, and checks what appears first. A new user gets the welcome screen. A signed-up
 * monitor gets the main screen with the home tab showing, and the bottom navigation lists
 * connections, home and help in that order. Each tab, once selected, shows its controller attached
 * and its menu item checked.
 */
package com.norlero.connect.start

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.norlero.connect.R
import com.norlero.connect.idleUntil
import com.norlero.connect.signUp
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.connections.ConnectionsController
import com.norlero.connect.ui.help.HelpController
import com.norlero.connect.ui.home.HomeController
import com.norlero.connect.ui.onboarding.OnboardingWelcomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Starts the manifest's launcher activity, as the launcher does. */
    private fun launch(): Activity {
        // getLaunchIntentForPackage resolves the manifest's launcher activity; its class is loaded
        // by name, hence the unchecked cast.
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Attaching a router to the container that already has one gives back that router, so its top
     * controller is the one on screen; no saved state is passed.
     */
    private fun Activity.topController(): Controller =
        Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controller_container)!!, null).backstack.last().controller()

    /**
     * The main controller hosts one child router, which holds the shown tab; single() fails if
     * there is not exactly one.
     */
    private fun Controller.shown(): Controller = childRouters.single().backstack.last().controller()

    @Test
    fun newUserSeesWelcome() {
        val top = launch().topController()
        assertTrue(top is OnboardingWelcomeController && top.isAttached)
    }

    @Test
    fun signedUpMonitorSeesMainScreenAndOpensEachTab() {
        signUp(wearer = false)
        val main = launch().topController() as MainController
        // Home is the tab shown at start.
        assertTrue(main.shown().let { it is HomeController && it.isAttached })
        val nav = main.view!!.findViewById<BottomNavigationView>(R.id.home_bottom_nav)!!
        assertEquals(listOf(R.id.action_connections, R.id.action_home, R.id.action_help), (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        // Visits connections, then help, then home, so home is selected again after the test has
        // left it.
        for ((item, type) in listOf(R.id.action_connections to ConnectionsController::class.java, R.id.action_help to HelpController::class.java, R.id.action_home to HomeController::class.java)) {
            nav.selectedItemId = item
            // Waits until the selected tab's controller is on top of the child router and
            // attached.
            idleUntil { main.shown().let { type.isInstance(it) && it.isAttached } }
            assertTrue(nav.menu.findItem(item).isChecked)
        }
    }
}
