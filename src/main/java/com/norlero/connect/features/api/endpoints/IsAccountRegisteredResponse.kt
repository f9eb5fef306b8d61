/*
 * Reads the "result" object of an is-registered reply into name, phone number, band id and account
 * state, and derives isRegistered from that state.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.connections.model.AccountState
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

class IsAccountRegisteredResponse(map: JsonObject) : BaseResponse(map) {

    data class Result(val name: String?,
                      val phoneNumber: String,
                      val bandId: String?,
                      val state: AccountState?) {
        /**
         * name and band_id go through nullString, so they may come back null, while phone_number
         * and state are read with string; state passes through AccountState.valueOf, which throws
         * for a name not in the enum, so this constructor never leaves state null.
         */
        constructor(map: JsonObject) : this(
                name = map["name"].nullString,
                phoneNumber = map["phone_number"].string,
                bandId = map["band_id"].nullString,
                state = AccountState.valueOf(map["state"].string)
        )

        /**
         * True only when state is VERIFIED, so any other state means not registered.
         */
        val isRegistered get() = state == AccountState.VERIFIED
    }

    val result: Result = Result(map["result"].obj)

}
