/*
 * Turns one zone JSON object into a GetZonesResponse.Zone with an optional type, an optional name
 * and a list of coordinate pairs.
 */
package com.norlero.connect.features.api.endpoints

import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.get
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

internal fun toZone(map: JsonObject): GetZonesResponse.Zone {
    // Matching ignores case, so "SAFE" gives Safe, while a missing type or any other word gives
    // null.
    val type = map["type"].nullString.run {
        when {
            this == null -> null
            equals("safe", true) -> GetZonesResponse.ZoneType.Safe
            equals("unsafe", true) -> GetZonesResponse.ZoneType.Unsafe
            else -> null
        }
    }
    val name = map["name"].nullString
    // Each point becomes a Pair of Doubles, with latitude first and longitude second.
    val locations = map["locations"].array.map { it["lat"].string.toDouble() to it["lng"].string.toDouble() }

    return GetZonesResponse.Zone(type, name, locations)
}
