/*
 * Builds a SendActivityRequest from a band id and activity list at construction, and turns the
 * returned JSON into a SendActivityResponse through mapToResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.activity.model.Activity
import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendActivityOperation(
    bandId: String,
    activityList: List<Activity>
) : BaseOperation<SendActivityRequest, SendActivityResponse>() {

    override val request = SendActivityRequest(bandId, activityList)

    override fun mapToResponse(map: JsonObject): SendActivityResponse = SendActivityResponse(map)

}
