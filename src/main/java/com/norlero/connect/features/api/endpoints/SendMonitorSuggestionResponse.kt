/*
 * Adds no fields; the reply is read entirely by BaseResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

class SendMonitorSuggestionResponse(map: JsonObject) : BaseResponse(map)
