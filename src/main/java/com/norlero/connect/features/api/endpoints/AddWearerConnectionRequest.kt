/*
 * Describes the authenticated connect.add_wearer_to_monitor call, which writes the caller's own
 * phone number and the wearer's phone number into the request JSON.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class AddWearerConnectionRequest(private val phoneNumber: String,
                                 private val wearerPhoneNumber: String
) : BaseRequest() {

    override val method get() = METHOD

    override val needsAuthentication get() = true

    /**
     * Both numbers are written as given, with no format check.
     */
    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_phone_number"] = wearerPhoneNumber
    }

    companion object {
        private const val METHOD = "connect.add_wearer_to_monitor"
    }
}
