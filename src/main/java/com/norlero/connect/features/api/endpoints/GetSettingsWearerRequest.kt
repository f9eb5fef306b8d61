/*
 * Builds the authenticated "connect.get_settings" call that identifies the wearer by band id,
 * which mapping writes under "band_id".
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetSettingsWearerRequest(
    private val bandId: String,
) : BaseRequest() {

    override val method: String
        get() = "connect.get_settings"
    override val needsAuthentication = true

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
    }

}
