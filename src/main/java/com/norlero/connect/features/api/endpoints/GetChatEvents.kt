/*
 * Turns one chat event JSON object into a model object chosen by its type string: a buzz, a
 * monitor suggestion, a monitor connection change, a message or an alert. Each mapper reads its
 * fields eagerly through kotson accessors, so a missing or mistyped field throws rather than
 * yielding null. Null comes back only for an unmapped type or an unknown connection action. Dates
 * are read through the date extension, and mapToEvent declares ParseException for Java callers.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.date
import com.norlero.connect.features.chat.model.Buzz
import com.norlero.connect.features.chat.model.MonitorEvent
import com.github.salomonbrys.kotson.long
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject
import java.text.ParseException

// The "value" object is only read for event types that are mapped.
@Throws(ParseException::class)
fun mapToEvent(map: JsonObject, wearerId: Long): Any? {
    // A lambda, so the lookup and obj cast run only inside a matched branch.
    val value: () -> JsonObject = { map["value"].obj }
    return when (map["type"].string)
    {
        "buzz" -> mapToBuzz(value())
        "suggest_monitor_event" -> mapToSuggestMonitor(value())
        "monitor_connection_changed" -> mapToConnectionChanged(value())
        "message" -> value().mapToMessage()
        "alert" -> mapToAlert(value(), wearerId)
        else -> null
    }
}

private fun mapToBuzz(map: JsonObject) = Buzz(
        map["server_id"].long,
        map["sender_phone_number"].string,
        map["sender_name"].string,
        map["date"].date
)

private fun mapToSuggestMonitor(map: JsonObject) = MonitorEvent.Suggestion(
        map["server_id"].long,
        map["date"].date,
        map["monitor_phone_number"].string,
        map["monitor_name"].string,
        map["sender_phone_number"].string,
        map["sender_name"].string
)

fun mapToConnectionChanged(map: JsonObject): MonitorEvent.Connection? {
    // All four fields are read before the action is checked, so a malformed payload throws even
    // when its action is unknown.
    val serverId = map["server_id"].long
    val date = map["date"].date
    val monitorPhoneNumber = map["monitor_phone_number"].string
    val monitorName = map["monitor_name"].string
    // Matching is exact and case-sensitive; for example "added" in lowercase yields null.
    return when (map["action"].string) {
        "ADDED" -> MonitorEvent.Connection.Added(serverId, date, monitorPhoneNumber, monitorName)
        "REJECTED" -> MonitorEvent.Connection.Rejected(serverId, date, monitorPhoneNumber, monitorName)
        "REMOVED" -> MonitorEvent.Connection.Removed(serverId, date, monitorPhoneNumber, monitorName)
        else -> null
    }
}
