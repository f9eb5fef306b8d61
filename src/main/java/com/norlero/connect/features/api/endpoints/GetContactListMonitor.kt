/*
 * Converts one connection object from the server into a Connection, with its enum fields decoded
 * by name.
 */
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
 * valueOf throws IllegalArgumentException when a string matches no constant, so an unknown account
 * type fails the whole mapping. accountState comes from the verify_state key, and
 * isAccountSuspended from is_account_disabled. Only the exact string "clip" gives Clip; any other
 * value, including JSON null, gives Band.
 */
internal fun JsonObject.mapToConnection() = Connection(
    userId = this["user_id"].long,
    name = this["name"].string,
    phoneNumber = this["phone_number"].string,
    bandId = this["band_id"].nullString,
    accountType = AccountType.valueOf(this["account_type"].string),
    accountState = AccountState.valueOf(this["verify_state"].string),
    connectionState = ConnectionState.valueOf(this["connection_state"].string),
    isAccountSuspended = this["is_account_disabled"].bool,
    wearerType = if (this["wearer_type"].nullString == "clip") WearerType.Clip else WearerType.Band
)
