/*
 * Reply to a push-token call with no fields beyond BaseResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

class PushTokenResponse(map: JsonObject) : BaseResponse(map)
