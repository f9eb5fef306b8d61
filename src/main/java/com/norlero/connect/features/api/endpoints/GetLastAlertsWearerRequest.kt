/*
 * Sends the same "connect.get_last_alerts" method as the monitor request, but keyed by band id
 * alone, with no phone number or wearer id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetLastAlertsWearerRequest(
    private val bandId: String,
    private val onlyPending: Boolean?,
) : BaseRequest() {

    override val method: String
        get() = "connect.get_last_alerts"
    override val needsAuthentication = true

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        map["only_pending"] = onlyPending
    }

}
