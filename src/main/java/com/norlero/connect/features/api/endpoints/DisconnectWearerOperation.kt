/*
 * Builds a DisconnectWearerRequest from a user id and the monitor's phone number and maps returned
 * JSON into DisconnectWearerResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class DisconnectWearerOperation(userId: Long, monitorPhone: String) :
        BaseOperation<DisconnectWearerRequest, DisconnectWearerResponse>() {

    override val request = DisconnectWearerRequest(userId, monitorPhone)

    override fun mapToResponse(map: JsonObject) = DisconnectWearerResponse(map)

}
