/*
 * Builds the authenticated "connect.get_connections" call, which identifies the wearer only by the
 * band id that mapping writes under "band_id".
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetContactListWearerRequest(
    private val bandId: String,
) : BaseRequest() {

    override val method: String
        get() = "connect.get_connections"
    override val needsAuthentication = true

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
    }
}
