/*
 * Builds a "connect.register_wearer" call with name, phone_number and band_id; needsAuthentication
 * is not overridden, so it inherits BaseRequest's value.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class RegisterWearerRequest(
        private val name: String,
        private val phoneNumber: String,
        private val bandId: String
) : BaseRequest() {

    override val method: String = "connect.register_wearer"

    override fun mapping(map: JsonObject) {
        map["name"] = name
        map["phone_number"] = phoneNumber
        map["band_id"] = bandId
    }

}
