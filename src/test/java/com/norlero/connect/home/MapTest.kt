/*
 * A monitor opens the map from a connected wearer's pending fall alert. The map draws the wearer's
 * two zones as polygons in the order the server holds them, plus one label marker per zone and one
 * location marker without an icon at the alert's position. A later status update from the wearer
 * moves that marker and the camera. The process lifecycle is moved to started before the activity
 * is built.
 */
package com.norlero.connect.home

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import com.norlero.connect.stubs.backend.Zone
import com.norlero.connect.ui.map.MapController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val clock = TestClock()

    @Test
    fun mapShowsTheWearersZonesAndLastLocationAndFollowsNewLocations() {
        val monitor = newPhone()
        val ann = OtherWearer("Ann")
        ann.connect(monitor)
        // A four-corner zone and a triangular one.
        val home = listOf(51.0 to 0.0, 51.0 to 0.2, 51.2 to 0.2, 51.2 to 0.0)
        val river = listOf(51.3 to 0.0, 51.3 to 0.3, 51.6 to 0.0)
        TestServer.backend.setZones(ann.phone, listOf(Zone("safe", "Home", home), Zone("unsafe", "River", river)))
        // The fall's position lies inside the first zone.
        ann.status(StatusUpdateType.Fall, 51.1, 0.1)
        signUp(wearer = false, phone = monitor)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        val activity = startMain()
        // The map is offered for Ann's pending alert
        idleUntil { clock.advance(1); activity.pages().singleOrNull()?.shown(R.id.nav_button) == true }
        activity.pages().single().tap(R.id.nav_button)
        val screen = activity.top<MapController>()
        var map: GoogleMap? = null
        // The map arrives through the callback; the waits below read it once set.
        screen.view!!.findViewById<MapView>(R.id.mapview)!!.getMapAsync { map = it }
        // Three markers means the two zone labels plus the location marker.
        idleUntil { clock.advance(1); map?.markers?.size == 3 }
        assertEquals("Ann", screen.view!!.text(R.id.map_toolbar_text))
        assertEquals(listOf(home, river).map { zone -> zone.map { LatLng(it.first, it.second) } }, map!!.polygons.map { it.options.points })
        // One label a zone at its middle, and the location marker
        val location = { map!!.markers.single { it.options.icon == null }.options.position }
        assertEquals(2, map!!.markers.count { it.options.icon != null })
        assertEquals(LatLng(51.1, 0.1), location())

        ann.status(StatusUpdateType.GeneralUpdate, 51.4, 0.2)
        // The clock is moved on by 30 before waiting, then by one per check, until the new
        // location is shown.
        clock.advance(30)
        idleUntil { clock.advance(1); location() == LatLng(51.4, 0.2) }
        // The camera is centred on the newest location.
        assertEquals(LatLng(51.4, 0.2), map!!.camera!!.target)
    }
}
