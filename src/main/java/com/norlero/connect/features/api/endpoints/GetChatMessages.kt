/*
 * Converts one server message object into a Message that is always marked sent.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.date
import com.norlero.connect.features.chat.model.Message
import com.norlero.connect.features.chat.model.MessageState
import com.github.salomonbrys.kotson.long
import com.github.salomonbrys.kotson.nullLong
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject
import org.apache.commons.text.StringEscapeUtils

/**
 * Null content becomes an empty string before Java escapes are unescaped, so a backslash followed
 * by n turns into a newline. A local_id of 0 or null maps to null, while 42 stays 42.
 */
fun JsonObject.mapToMessage() = Message(
    messageId = this["server_id"].long,
    content = StringEscapeUtils.unescapeJava(this["content"].nullString.orEmpty()),
    senderPhoneNumber = this["sender_phone_number"].string,
    senderName = this["sender_name"].string,
    date = this["date"].date,
    state = MessageState.sent,
    localId = this["local_id"].nullLong?.takeIf { it != 0L }
)
