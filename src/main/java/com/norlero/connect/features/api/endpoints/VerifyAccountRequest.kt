package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

/**
 * Shared by the monitor and wearer verification, which differ only in method.
 */
class VerifyAccountRequest(
        override val method: String,
        private val phoneNumber: String,
        private val code: String
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["code"] = code
    }
}
