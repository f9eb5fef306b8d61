/*
 * Builds the authenticated connect.get_connections call; unlike the chat requests it sends no
 * date, count, wearer id or band id, only the phone number.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

internal class GetContactListMonitorRequest(private val phoneNumber: String) : BaseRequest() {
    override val needsAuthentication: Boolean = true
    override val method = "connect.get_connections"
    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
    }
}
