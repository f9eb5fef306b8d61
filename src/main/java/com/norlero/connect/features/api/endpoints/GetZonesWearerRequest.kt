/*
 * Builds an authenticated "connect.get_zones" call whose only parameter, band_id, comes from the
 * constructor.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetZonesWearerRequest(private val bandId: String) : BaseRequest() {
    override val method: String = "connect.get_zones"
    override val needsAuthentication: Boolean = true

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
    }
}
