/*
 * Renders one wearer page directly from hand-built Wearer values, with no server or band, and
 * checks what the page chooses to show. Battery text and icon follow level, charging and online
 * state. Alert message, button label and map and call buttons follow alert type, state and whether
 * the wearer is the user. The same inflated view and container are reused, so each render replaces
 * the last.
 */
package com.norlero.connect.home

import android.app.Activity
import android.view.LayoutInflater
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.ui.home.HomeController
import com.norlero.connect.ui.home.HomeWearerViewContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /**
     * Inflated without a parent in a plain activity; no router or server is involved.
     */
    private val view = LayoutInflater.from(Robolectric.buildActivity(Activity::class.java).setup().get()).inflate(R.layout.view_home_wearer, null)
    private val page = HomeWearerViewContainer(view, HomeController())

    @Test
    fun batteryTextAndIconFollowLevelChargingAndLink() {
        // Renders, then returns the charge text and the resource id of its end drawable (index 2),
        // or null when none is set.
        val shown = { online: Boolean, level: Int, charging: Boolean ->
            page.render(Wearer(bandOnline = online, bandBattery = level, bandCharging = charging, isMe = true))
            val icon = view.findViewById<TextView>(R.id.home_txt_charge)!!.compoundDrawables[2]?.let { shadowOf(it).createdFromResId }
            view.text(R.id.home_txt_charge) to icon
        }
        // Worked thresholds: 11 gives icon 0, 12 and 33 give 1, 34 to 89 give 2, and 100 gives 3.
        assertEquals("11%" to R.drawable.battery_state_0, shown(true, 11, false))
        assertEquals("12%" to R.drawable.battery_state_1, shown(true, 12, false))
        // Charging prefixes the percentage with "Charging" and keeps the level's icon.
        assertEquals("Charging 33%" to R.drawable.battery_state_1, shown(true, 33, true))
        assertEquals("34%" to R.drawable.battery_state_2, shown(true, 34, false))
        assertEquals("89%" to R.drawable.battery_state_2, shown(true, 89, false))
        // At 100 % the prefix is dropped even while charging.
        assertEquals("100%" to R.drawable.battery_state_3, shown(true, 100, true))
        // A level of -1, or an offline band, clears both the text and the icon.
        assertEquals("" to null, shown(true, -1, false))
        assertEquals("" to null, shown(false, 50, false))
    }

    @Test
    fun alertMessageAndActionsFollowItsStateAndWhoseItIs() {
        // Each render gets an alert of its own id: an equal alert of the same wearer is not redrawn
        var id = 0L
        // A pending alert has no second phone value; the alert's wearer id 2 matches the rendered
        // wearer.
        val shown = { me: Boolean, type: AlertType, state: AlertState ->
            val alert = Alert(++id, 2, type, state, Date(), if (state == AlertState.pending) null else "+16505550000", "Mona", Date())
            page.render(Wearer(userId = 2, name = "Bob", isMe = me, alert = alert))
            listOf(view.text(R.id.alert_message), view.text(R.id.alert_button), view.shown(R.id.nav_button), view.shown(R.id.call_button))
        }
        // The user's own pending fall can be cancelled and offers neither map nor call.
        assertEquals(listOf("A fall was detected", "Cancel alert", false, false), shown(true, AlertType.Fall, AlertState.pending))
        // Another wearer's panic is resolved by the monitor and offers both map and call.
        assertEquals(listOf("Bob sent a panic alert", "Resolved", true, true), shown(false, AlertType.Panic, AlertState.pending))
        // The map is offered for critical and zone alerts only
        assertEquals(false, shown(false, AlertType.OutOfRange, AlertState.pending)[2])
        assertEquals(true, shown(false, AlertType.LeftSafeZone, AlertState.pending)[2])
        // Once cancelled, only OK and the call button remain.
        assertEquals(listOf("Bob cancelled the alert", "OK", false, true), shown(false, AlertType.Fall, AlertState.cancelled))
        // A cleared alert names who cleared it, taken from the alert.
        assertEquals(listOf("Mona cleared the alert of Bob", "OK", false, true), shown(false, AlertType.Fall, AlertState.cleared))
        assertEquals("Mona cleared your alert", shown(true, AlertType.Fall, AlertState.cleared)[0])
        page.render(Wearer(isMe = true))
        // With no alert, the face shows in place of the alert area.
        assertEquals(listOf(true, false), listOf(view.shown(R.id.norlero_face), view.shown(R.id.alert_layout)))
    }
}
