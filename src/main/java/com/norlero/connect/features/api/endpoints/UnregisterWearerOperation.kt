/*
 * Pairs an UnregisterWearerRequest built from a phone number and band id with
 * UnregisterWearerResponse, into which mapToResponse wraps the reply.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class UnregisterWearerOperation(phoneNumber: String, bandId: String) :
        BaseOperation<UnregisterWearerRequest, UnregisterWearerResponse>() {
    override val request = UnregisterWearerRequest(phoneNumber, bandId)

    override fun mapToResponse(map: JsonObject) = UnregisterWearerResponse(map)
}
