/*
 * Parses the status-update reply. A missing or non-object result makes construction fail. The
 * debug block is optional, and when it is absent both logs and forceSendPush are null;
 * forceSendPush is read from the force_send_token key.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.nullBool
import com.github.salomonbrys.kotson.nullObj
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class StatusUpdateResponse(map: JsonObject) : BaseResponse(map) {

    val result = Result(map["result"].obj)

    data class Result(val logs: Boolean?,
                      val forceSendPush: Boolean?) {

        constructor(map: JsonObject) : this(map["debug"].nullObj?.get("logs").nullBool,
                map["debug"].nullObj?.get("force_send_token").nullBool)
    }
}
