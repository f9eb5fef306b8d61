/*
 * Builds an authenticated "connect.is_account_registered" call carrying phone_number and
 * account_type as given; IsAccountRegistered passes only "wearer" or "monitor" as the type.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class IsAccountRegisteredRequest(val accountType: String, val phoneNumber: String) : BaseRequest() {
    override val method: String = "connect.is_account_registered"
    override val needsAuthentication: Boolean = true

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["account_type"] = accountType
    }
}
