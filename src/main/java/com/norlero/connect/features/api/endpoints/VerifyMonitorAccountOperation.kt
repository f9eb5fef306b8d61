/*
 * Feeds the monitor verification method, phone number and code into the shared
 * VerifyAccountRequest and reads the reply as VerifyMonitorAccountResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class VerifyMonitorAccountOperation(phoneNumber: String, code: String) : BaseOperation<VerifyAccountRequest, VerifyMonitorAccountResponse>() {
    override val request = VerifyAccountRequest("connect.verify_monitor_account", phoneNumber, code)

    override fun mapToResponse(map: JsonObject) = VerifyMonitorAccountResponse(map)
}
