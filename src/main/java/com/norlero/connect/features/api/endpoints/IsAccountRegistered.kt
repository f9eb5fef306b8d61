/*
 * Pairs IsAccountRegisteredRequest with IsAccountRegisteredResponse; the isWearer flag picks the
 * account type string sent along with the phone number.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class IsAccountRegistered(
        isWearer: Boolean,
        val phoneNumber: String
) : BaseOperation<IsAccountRegisteredRequest, IsAccountRegisteredResponse>() {
    /**
     * For example, isWearer = true sends "wearer" and false sends "monitor".
     */
    val accountType = if (isWearer) "wearer" else "monitor"

    override val request = IsAccountRegisteredRequest(accountType, phoneNumber)

    override fun mapToResponse(map: JsonObject) = IsAccountRegisteredResponse(map)
}
