/*
 * Builds the authenticated connect.log body from exactly one identifier, either band_id or
 * phone_number, plus the formatted date and the log text.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject
import java.util.Date

class SendLogsRequest(
    private val phoneNumber: String,
    private val bandId: String?,
    private val date: Date,
    private val contents: String
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        // phone_number is sent in place of band_id when no band id is known
        if (bandId != null) map["band_id"] = bandId else map["phone_number"] = phoneNumber
        map["date"] = date.formatted()
        // The whole log text goes under the data key as a single string.
        map["data"] = contents
    }

    override val method: String get() = "connect.log"

    override val needsAuthentication: Boolean get() = true
}
