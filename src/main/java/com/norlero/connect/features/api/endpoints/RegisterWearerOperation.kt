/*
 * Wraps RegisterWearerRequest with name, phone number and band id, and parses the reply into
 * RegisterWearerResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class RegisterWearerOperation(name: String, phoneNumber: String, bandId: String) :
        BaseOperation<RegisterWearerRequest, RegisterWearerResponse>() {

    override val request: RegisterWearerRequest = RegisterWearerRequest(name, phoneNumber, bandId)

    override fun mapToResponse(map: JsonObject): RegisterWearerResponse = RegisterWearerResponse(map)

}
