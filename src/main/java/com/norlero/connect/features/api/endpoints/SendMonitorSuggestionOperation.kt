/*
 * Builds a SendMonitorSuggestionRequest from a phone number, a wearer id and the suggested
 * monitor's phone number and name, and parses replies as SendMonitorSuggestionResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendMonitorSuggestionOperation(
    phoneNumber: String,
    wearerId: Long,
    monitorPhoneNumber: String,
    monitorName: String
) : BaseOperation<SendMonitorSuggestionRequest, SendMonitorSuggestionResponse>() {

    override val request = SendMonitorSuggestionRequest(phoneNumber, wearerId, monitorPhoneNumber, monitorName)

    override fun mapToResponse(map: JsonObject): SendMonitorSuggestionResponse = SendMonitorSuggestionResponse(map)

}
