/*
 * Has no fields of its own; BaseResponse reads the reply for it.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

class SendChatMessageResponse(map: JsonObject) : BaseResponse(map)
