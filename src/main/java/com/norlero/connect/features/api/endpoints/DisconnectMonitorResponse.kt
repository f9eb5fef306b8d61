/*
 * Wraps the disconnect reply without reading any fields of its own.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

class DisconnectMonitorResponse(map: JsonObject) : BaseResponse(map)
