/*
 * Feeds the wearer verification method, phone number and code into the shared VerifyAccountRequest
 * and reads the reply as VerifyWearerAccountResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class VerifyWearerAccountOperation(phoneNumber: String, code: String) : BaseOperation<VerifyAccountRequest, VerifyWearerAccountResponse>() {
    override val request = VerifyAccountRequest("connect.verify_wearer_account", phoneNumber, code)

    override fun mapToResponse(map: JsonObject) = VerifyWearerAccountResponse(map)
}
