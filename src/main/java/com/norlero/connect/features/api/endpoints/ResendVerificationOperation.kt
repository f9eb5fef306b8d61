/*
 * Pairs a request built from the phone number and account type with its response type;
 * mapToResponse wraps the returned JSON in ResendVerificationResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class ResendVerificationOperation(
    phoneNumber: String,
    accountType: String
) : BaseOperation<ResendVerificationRequest, ResendVerificationResponse>() {

    override val request = ResendVerificationRequest(phoneNumber, accountType)

    override fun mapToResponse(map: JsonObject): ResendVerificationResponse = ResendVerificationResponse(map)

}
