/*
 * Wraps PushTokenRequest and parses the reply into PushTokenResponse; all four constructor values
 * are forwarded unchanged to the request.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class PushTokenOperation(
        token: String,
        phoneNumber: String,
        deviceType: String,
        app: String
) : BaseOperation<PushTokenRequest, PushTokenResponse>() {

    override val request: PushTokenRequest = PushTokenRequest(token, phoneNumber, deviceType, app)

    override fun mapToResponse(map: JsonObject) = PushTokenResponse(map)
}
