/*
 * Reply to the unregister call, adding nothing to BaseResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.google.gson.JsonObject

class UnregisterWearerResponse(map: JsonObject) : BaseResponse(map)
