/*
 * Pairs a contact-list request for one band with its response type, so the base operation can send
 * the request and build a typed result from the reply.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetContactListWearerOperation(
    bandId: String,
) : BaseOperation<GetContactListWearerRequest, GetContactListWearerResponse>() {

    override val request = GetContactListWearerRequest(bandId)

    override fun mapToResponse(map: JsonObject) =
        GetContactListWearerResponse(map)

}
