// Stand-in for play-services-maps' MapView, GoogleMap, CameraUpdate and CameraUpdateFactory (served,
// but without Google Play services, as under Robolectric, the map never arrives and the factories
// throw): the members the app calls. The map keeps its markers, polygons and camera and draws none.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = GoogleMap()

    fun onCreate(savedInstanceState: Bundle?) {}

    /** The map arrives on the main thread once the view is attached. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    fun onSaveInstanceState(outState: Bundle) {}
}

class GoogleMap {
    val markers = mutableListOf<Marker>()
    val polygons = mutableListOf<Polygon>()
    var camera: CameraUpdate? = null
        private set

    fun addMarker(options: MarkerOptions) = Marker(options, markers).also { markers.add(it) }

    fun addPolygon(options: PolygonOptions) = Polygon(options, polygons).also { polygons.add(it) }

    fun animateCamera(update: CameraUpdate) {
        camera = update
    }
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
