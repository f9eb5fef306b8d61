/*
 * Builds a SendBuzzRequest from the phone number and wearer id, and wraps replies in
 * SendBuzzResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendBuzzOperation(
    phoneNumber: String,
    wearerId: Long
) : BaseOperation<SendBuzzRequest, SendBuzzResponse>() {

    /**
     * Kept public so callers can read which wearer this operation targets.
     */
    val wearerId: Long = wearerId

    override val request = SendBuzzRequest(phoneNumber, this.wearerId)

    override fun mapToResponse(map: JsonObject): SendBuzzResponse = SendBuzzResponse(map)

}
