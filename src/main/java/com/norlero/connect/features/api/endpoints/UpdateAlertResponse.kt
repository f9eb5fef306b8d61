package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

/**
 * Shared by the monitor and wearer alert updates.
 */
class UpdateAlertResponse(map: JsonObject) : BaseResponse(map)
