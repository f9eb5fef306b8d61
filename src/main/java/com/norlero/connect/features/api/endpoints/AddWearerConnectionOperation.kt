/*
 * Binds AddWearerConnectionRequest, built from the caller's and the wearer's phone numbers, as
 * this operation's request and maps returned JSON into AddWearerConnectionResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class AddWearerConnectionOperation(phoneNumber: String, wearerPhoneNumber: String) :
    BaseOperation<AddWearerConnectionRequest, AddWearerConnectionResponse>() {

    override val request = AddWearerConnectionRequest(phoneNumber, wearerPhoneNumber)

    override fun mapToResponse(map: JsonObject) = AddWearerConnectionResponse(map)

}
