// Stand-in for play-services-maps' Marker, Polygon and BitmapDescriptorFactory (served, but they
// need Google Play services, which the app cannot have here): the members the app calls. The served
// LatLng, MarkerOptions, PolygonOptions and BitmapDescriptor stay.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.dynamic.ObjectWrapper

class Marker(val options: MarkerOptions, private val map: MutableList<Marker>) {
    fun remove() {
        map.remove(this)
    }
}

class Polygon(val options: PolygonOptions, private val map: MutableList<Polygon>) {
    fun remove() {
        map.remove(this)
    }
}

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(ObjectWrapper.wrap(image))
}
