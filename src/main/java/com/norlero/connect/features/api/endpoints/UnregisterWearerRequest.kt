/*
 * Authenticated connect.unregister_wearer call: mapping adds both constructor values, under
 * phone_number and band_id, to the JsonObject it is given.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class UnregisterWearerRequest(private val phoneNumber: String, private val bandId: String) : BaseRequest() {
    override val method get() = "connect.unregister_wearer"

    override val needsAuthentication get() = true

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["band_id"] = bandId
    }
}
