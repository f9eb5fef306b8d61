package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.features.connections.model.AccountType
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState
import com.norlero.connect.features.connections.model.WearerType
import com.github.salomonbrys.kotson.bool
import com.github.salomonbrys.kotson.long
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

/**
 * Builds a Connection from one entry of the connections array. account_type, verify_state and
 * connection_state must match enum constant names exactly, because valueOf throws on any other
 * text.
 */
internal fun mapToConnection(map: JsonObject): Connection =
    Connection(
        userId = map["user_id"].long,
        name = map["name"].string,
        phoneNumber = map["phone_number"].string,
        bandId = map["band_id"].nullString,
        accountType = AccountType.valueOf(map["account_type"].string),
        accountState = AccountState.valueOf(map["verify_state"].string),
        connectionState = ConnectionState.valueOf(map["connection_state"].string),
        isAccountSuspended = map["is_account_disabled"].bool,
        wearerType = when (map["wearer_type"].nullString) {
            "clip" -> WearerType.Clip
            else -> WearerType.Band
        },
    )
