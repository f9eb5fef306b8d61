/*
 * Sends only band_id to connect.lookup; needsAuthentication is not overridden, so it keeps
 * BaseRequest's default.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class UbinLookupRequest(private val bandId: String) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
    }

    override val method: String = "connect.lookup"

}
