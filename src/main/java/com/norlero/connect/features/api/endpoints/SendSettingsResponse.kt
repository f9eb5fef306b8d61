/*
 * Reply to both settings operations; it reads nothing beyond what BaseResponse reads from the
 * JSON.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

class SendSettingsResponse(map: JsonObject) : BaseResponse(map)
