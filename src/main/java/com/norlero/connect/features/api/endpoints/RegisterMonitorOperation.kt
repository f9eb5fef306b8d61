/*
 * Wraps RegisterMonitorRequest with name and phone number, and parses the reply into
 * RegisterMonitorResponse, whose result holds the returned state.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class RegisterMonitorOperation(name: String, phoneNumber: String) : BaseOperation<RegisterMonitorRequest, RegisterMonitorResponse>() {
    override val request: RegisterMonitorRequest =
            RegisterMonitorRequest(name, phoneNumber)

    override fun mapToResponse(map: JsonObject): RegisterMonitorResponse = RegisterMonitorResponse(map)

}
