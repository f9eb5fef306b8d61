/*
 * Builds the body for connect.resend_verification_code: mapping writes the phone number and
 * account type into the given JSON object under snake_case keys.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class ResendVerificationRequest(
    private val phoneNumber: String,
    private val accountType: String
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["account_type"] = accountType
    }

    override val method: String get() = "connect.resend_verification_code"

}
