/*
 * Writes the phone number and wearer id as the body of connect.send_buzz, a method marked as
 * needing authentication; the id goes out as a JSON number.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class SendBuzzRequest(
    private val phoneNumber: String,
    private val wearerId: Long
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_id"] = wearerId
    }

    override val method: String get() = "connect.send_buzz"

    override val needsAuthentication: Boolean get() = true

}
