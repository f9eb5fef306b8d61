/*
 * Forwards a phone number, an optional band id, a date and the log text to SendLogsRequest, and
 * wraps the JSON reply in a SendLogsResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject
import java.util.Date

class SendLogsOperation(
    phoneNumber: String,
    bandId: String?,
    date: Date,
    contents: String
) : BaseOperation<SendLogsRequest, SendLogsResponse>() {

    override val request = SendLogsRequest(phoneNumber, bandId, date, contents)

    override fun mapToResponse(map: JsonObject): SendLogsResponse = SendLogsResponse(map)

}
