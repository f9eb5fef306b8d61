// Stand-in for the app's backend server (api.php), which cannot be had here: one POST endpoint on
// 127.0.0.1 answering the methods the app calls from state it keeps in memory. Codes it "sends" are
// written to its log.
package com.norlero.connect.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A zone of a wearer as a test or run gives it: type "safe" or "unsafe", points (lat, lng). */
data class Zone(val type: String, val name: String, val points: List<Pair<Double, Double>>)

class Backend(private val port: Int = 0) {
    private class Failure(val code: Int, message: String) : Exception(message)

    private class Account(val id: Long, val type: String, val phone: String) {
        var name = ""
        var bandId: String? = null
        var state = "UNREGISTERED"
        var code: String? = null
        var secret: String? = null
        var disabled = false
        var wearerType = "band"
        var pushToken: String? = null
        var status: JsonObject? = null
        val settings = JsonObject()
        val locations = mutableListOf<JsonObject>()
        var zones = JsonArray()
        val alerts = mutableListOf<JsonObject>()
        val events = mutableListOf<Event>()
        val logs = mutableListOf<String>()
        val activity = JsonArray()
        var debug: JsonObject? = null
    }

    private class Event(val type: String, val value: JsonObject, val date: Date)

    /** Monitor side of a wearer's connection; name is the one the adding side gave. */
    private class Connection(val wearer: Account, val monitor: Account, var name: String, var state: String)

    private var server: HttpServer? = null
    private val accounts = mutableListOf<Account>()
    private val connections = mutableListOf<Connection>()
    private val ubins = HashMap<String, String>()
    private var lastId = 0L
    private val random = SecureRandom()
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Every line the server wrote, verification codes included. */
    val log: MutableList<String> = CopyOnWriteArrayList()

    val url get() = "http://127.0.0.1:${server!!.address.port}/api.php"

    fun start(): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api.php") { handle(it) }
            start()
        }
        write("listening at $url")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun setZones(wearerPhone: String, zones: List<Zone>) {
        account("wearer", wearerPhone).zones = JsonArray().apply {
            zones.forEach { z ->
                add(json("type" to z.type, "name" to z.name, "locations" to z.points.map { json("lat" to "${it.first}", "lng" to "${it.second}") }))
            }
        }
    }

    @Synchronized
    fun setAccountDisabled(phone: String, disabled: Boolean) {
        accounts.filter { it.phone == phone }.forEach { it.disabled = disabled }
        write("account $phone disabled=$disabled")
    }

    /** The wearer's device type as only the server knows it: "band" (at registration) or "clip". */
    @Synchronized
    fun setWearerType(phone: String, type: String) {
        account("wearer", phone).wearerType = type
        write("wearer $phone wearer_type=$type")
    }

    /** An alert the server raises itself for the wearer (e.g. LeftSafeZone), by its alert_type index. */
    @Synchronized
    fun raiseAlert(wearerPhone: String, alertType: Int) = addAlert(account("wearer", wearerPhone), alertType, format.format(Date()))

    /** The next status update reply to [phone]'s account asks the app for its logs or its push token. */
    @Synchronized
    fun askOnNextStatus(phone: String, logs: Boolean?, forceSendToken: Boolean?) {
        accounts.filter { it.phone == phone }.forEach { it.debug = json("logs" to logs, "force_send_token" to forceSendToken) }
    }

    /** What [phone]'s account sent last as status update, the logs it sent and its push token. */
    @Synchronized
    fun lastStatus(phone: String) = accounts.firstOrNull { it.phone == phone }?.status

    @Synchronized
    fun logsOf(phone: String) = accounts.filter { it.phone == phone }.flatMap { it.logs }

    @Synchronized
    fun pushTokenOf(phone: String) = accounts.firstOrNull { it.phone == phone }?.pushToken

    private fun write(line: String) {
        log.add(line)
        println("[backend] $line")
    }

    private fun handle(it: HttpExchange) {
        try {
            if (it.requestMethod != "POST") return it.sendResponseHeaders(405, -1)
            val bytes = answer(it.requestBody.readBytes(), it.requestHeaders.getFirst("Content-HMAC-SHA256")).toString().toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        } finally {
            it.close()
        }
    }

    @Synchronized
    private fun answer(body: ByteArray, hmac: String?): JsonObject {
        val me = hmac?.let { h -> accounts.firstOrNull { a -> a.secret?.let { hmacSha256(it, body).equals(h, true) } == true } }
        val request = try { JsonParser().parse(String(body, Charsets.UTF_8)) as? JsonObject } catch (e: Exception) { null }
        val method = request?.opt("method") ?: ""
        val reply = json("method" to method, "authenticated" to (me != null))
        val outcome = try {
            reply.add("result", call(method, request ?: throw Failure(1, "The body is not a JSON object"), me))
            "ok"
        } catch (e: Exception) {
            val failure = e as? Failure ?: Failure(1, "Bad request: $e")
            reply.add("errors", JsonArray().apply { add(json("code" to failure.code, "description" to failure.message, "suggestion" to null)) })
            reply.add("result", blankResult())
            "error ${failure.code}: ${failure.message}"
        }
        reply.addProperty("success", outcome == "ok")
        write("$method${me?.let { " by ${it.type} ${it.phone}" } ?: ""} -> $outcome")
        return reply
    }

    private fun call(method: String, r: JsonObject, me: Account?): JsonObject = when (method) {
        "connect.register_monitor" -> register("monitor", r)
        "connect.register_wearer" -> register("wearer", r)
        "connect.verify_monitor_account" -> verify("monitor", r)
        "connect.verify_wearer_account" -> verify("wearer", r)
        "connect.resend_verification_code" -> {
            val a = find(r.str("account_type"), r.str("phone_number"))
            if (a?.code == null) throw Failure(4, "No registration waits for a code")
            sendCode(a)
            json()
        }
        "connect.lookup" -> json("ubin" to ubins.getOrPut(r.str("band_id")) { "NL-%04d".format(ubins.size + 1) })
        else -> authenticated(method, r, me ?: throw Failure(2, "Not authenticated"))
    }

    private fun authenticated(method: String, r: JsonObject, me: Account): JsonObject = when (method) {
        "connect.is_account_registered" -> {
            val a = find(r.str("account_type"), r.str("phone_number"))
            json("name" to a?.name, "phone_number" to r.str("phone_number"), "band_id" to a?.bandId, "state" to (a?.state ?: "UNREGISTERED"))
        }
        "connect.add_wearer_to_monitor" -> {
            me.require("monitor")
            // Like add_monitor_to_wearer: a number nobody has signed up with yet waits as a pending connection
            val wearer = account("wearer", r.str("wearer_phone_number"))
            val c = connection(wearer, me) ?: Connection(wearer, me, me.name, "PENDING").also { connections.add(it) }
            if (c.state == "DECLINED") c.state = "PENDING"
            json("connection_state" to c.state)
        }
        "connect.add_monitor_to_wearer" -> {
            me.require("wearer")
            val monitor = find("monitor", r.str("monitor_phone_number"))
                    ?: account("monitor", r.str("monitor_phone_number")).apply { name = r.str("monitor_name") }
            val c = connection(me, monitor) ?: Connection(me, monitor, r.str("monitor_name"), "PENDING").also { connections.add(it) }
            c.name = r.str("monitor_name")
            if (c.state != "ACCEPTED") changeConnection(c, "ACCEPTED", "ADDED")
            json("connection_state" to c.state)
        }
        "connect.get_connections" -> if (me.type == "wearer") {
            json("connections" to connections.filter { it.wearer == me }.map { entry(it.monitor, it.name, it.state) }, "app_wearerID" to me.id)
        } else {
            json("connections" to connections.filter { it.monitor == me }.map { entry(it.wearer, it.wearer.name, it.state) })
        }
        "connect.accept_monitor" -> {
            me.require("wearer")
            val c = connections.firstOrNull { it.wearer == me && it.monitor.id == r.long("user_id") } ?: throw Failure(4, "No such connection")
            if (r.str("connection_state") == "accepted") changeConnection(c, "ACCEPTED", "ADDED") else changeConnection(c, "DECLINED", "REJECTED")
            json()
        }
        "connect.disconnect_connection" -> {
            val id = r.long("user_id")
            val c = connections.firstOrNull { if (me.type == "wearer") it.wearer == me && it.monitor.id == id else it.monitor == me && it.wearer.id == id }
                    ?: throw Failure(4, "No such connection")
            connections.remove(c)
            changeConnection(c, c.state, "REMOVED")
            json()
        }
        "connect.unregister_wearer" -> {
            me.require("wearer")
            me.state = "UNREGISTERED"
            me.bandId = null
            json()
        }
        "connect.push_token" -> json().also { me.pushToken = r.str("token") }
        "connect.get_last_alerts" -> json("alerts" to target(me, r).alerts.asReversed()
                .filter { !r.bool("only_pending") || it.opt("alert_state") == "pending" })
        "connect.update_alert" -> {
            val alert = (listOf(me) + connections.filter { it.monitor == me && it.state == "ACCEPTED" }.map { it.wearer })
                    .flatMap { it.alerts }.firstOrNull { it.long("alert_id") == r.long("alert_id") } ?: throw Failure(4, "No such alert")
            alert.addProperty("alert_state", r.str("alert_state"))
            alert.addProperty("cleared_by", me.phone)
            alert.addProperty("cleared_by_name", me.name)
            alert.addProperty("date_cleared", format.format(Date()))
            json()
        }
        "connect.status_update" -> json("debug" to me.debug).also { me.debug = null; statusUpdate(me, r) }
        "connect.get_band_info" -> {
            val s = target(me, r).status ?: throw Failure(4, "The wearer has sent no status yet")
            json("date" to s.str("date"), "battery" to "${Math.round(s.str("battery").toDouble() * 100)}",
                    "bb_is_paired" to "${s.bool("bb_is_paired")}", "firmware" to s.opt("firmware"), "software" to s.opt("software"),
                    "bt_state" to s.opt("bb_state"), "charging" to s.bool("charging"))
        }
        "connect.get_last_locations" -> {
            val locations = target(me, r).locations.asReversed()
            json("locations" to locations.take(r.long("range")?.toInt() ?: locations.size))
        }
        "connect.get_zones" -> json("zones" to target(me, r).zones)
        "connect.get_chat_events" -> json("events" to page(me, r, null).map { json("type" to it.type, "value" to it.value) })
        "connect.get_chat_messages" -> json("messages" to page(me, r, "message").map { it.value })
        "connect.send_chat_message" -> json().also {
            event(target(me, r), "message", json("content" to r.str("content"), "sender_phone_number" to me.phone,
                    "sender_name" to me.name, "local_id" to r["local_id"]))
        }
        "connect.send_buzz" -> json().also {
            event(target(me, r), "buzz", json("sender_phone_number" to me.phone, "sender_name" to me.name))
        }
        "connect.send_monitor_suggestion" -> json().also {
            event(target(me, r), "suggest_monitor_event", json("monitor_phone_number" to r.str("monitor_phone_number"),
                    "monitor_name" to r.str("monitor_name"), "sender_phone_number" to me.phone, "sender_name" to me.name))
        }
        "connect.log" -> json().also {
            me.logs.add(r.str("data"))
            write("log from ${me.phone} dated ${r.str("date")}: ${r.str("data").length} characters")
        }
        "connect.send_activity" -> json().also { me.activity.addAll(r["activity"].asJsonArray) }
        "connect.get_settings" -> json("alert_enabled_oor" to me.settings["alert_enabled_oor"],
                "alert_enabled_low_battery" to me.settings["alert_enabled_low_battery"],
                "band_sensitivity" to me.settings["band_sensitivity"], "is_account_disabled" to me.disabled)
        "connect.send_settings" -> json().also {
            r["settings"].asJsonObject.entrySet().filter { !it.value.isJsonNull }.forEach { (k, v) -> me.settings.add(k, v) }
        }
        else -> throw Failure(1, "Unknown method $method")
    }

    /** A failed reply still carries a result the app can read (every field it requires, blank), so success=false decides. */
    private fun blankResult() = json("state" to "UNREGISTERED", "secret_key" to "", "phone_number" to "", "ubin" to "",
            "connection_state" to "PENDING", "app_wearerID" to 0, "date" to format.format(Date()), "battery" to "0", "bb_is_paired" to "false").apply {
        listOf("connections", "alerts", "locations", "zones", "events", "messages").forEach { add(it, JsonArray()) }
    }

    private fun register(type: String, r: JsonObject): JsonObject {
        val a = account(type, r.str("phone_number"))
        a.name = r.str("name")
        if (type == "wearer") a.bandId = r.str("band_id")
        if (a.state != "VERIFIED") a.state = "PENDING"
        sendCode(a)
        return json("state" to a.state)
    }

    private fun verify(type: String, r: JsonObject): JsonObject {
        val a = find(type, r.str("phone_number")) ?: throw Failure(4, "No such account")
        if (a.code == null || a.code != r.str("code")) throw Failure(3, "Wrong verification code")
        a.code = null
        a.state = "VERIFIED"
        a.secret = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return json("secret_key" to a.secret)
    }

    private fun sendCode(a: Account) {
        a.code = "%04d".format(random.nextInt(10000))
        write("verification code for ${a.type} ${a.phone}: ${a.code}")
    }

    /** Panic, Fall and BandOutOfRange raise the alerts Panic, Fall and OutOfRange. */
    private fun statusUpdate(me: Account, r: JsonObject) {
        me.status = r
        if (me.type != "wearer") return
        val date = r.opt("date") ?: format.format(Date())
        if (r.opt("lat") != null && r.opt("lng") != null) me.locations.add(json("date" to date, "lat" to r.str("lat"), "lng" to r.str("lng")))
        addAlert(me, when (r.long("alert")) { 1L -> 0; 2L -> 1; 7L -> 3; else -> return }, date)
    }

    private fun addAlert(wearer: Account, type: Int, date: String) {
        val alert = json("alert_id" to ++lastId, "alert_type" to type, "alert_state" to "pending", "date_created" to date,
                "cleared_by" to null, "cleared_by_name" to null, "date_cleared" to null)
        wearer.alerts.add(alert)
        wearer.events.add(Event("alert", alert, parse(date)))
    }

    private fun changeConnection(c: Connection, state: String, action: String) {
        c.state = state
        event(c.wearer, "monitor_connection_changed", json("monitor_phone_number" to c.monitor.phone, "monitor_name" to c.name, "action" to action))
    }

    private fun event(wearer: Account, type: String, value: JsonObject) {
        val now = format.format(Date())
        value.addProperty("server_id", ++lastId)
        value.addProperty("date", now)
        wearer.events.add(Event(type, value, parse(now)))
    }

    /** The newest events of the wearer's chat that are older than "date", at most "total". */
    private fun page(me: Account, r: JsonObject, type: String?): List<Event> {
        val before = r.opt("date")?.let { parse(it) }
        return target(me, r).events.asReversed().filter { (type == null || it.type == type) && (before == null || it.date < before) }
                .sortedByDescending { it.date }.take(r.long("total")?.toInt() ?: Int.MAX_VALUE)
    }

    /** The wearer a request is about: wearer_id for a monitor connected to it, else the caller. */
    private fun target(me: Account, r: JsonObject): Account {
        val id = r.long("wearer_id")
        if (id == null || id == 0L || id == me.id) return me.apply { require("wearer") }
        return connections.firstOrNull { it.monitor == me && it.wearer.id == id && it.state == "ACCEPTED" }?.wearer
                ?: throw Failure(5, "Not connected to wearer $id")
    }

    private fun entry(a: Account, name: String, state: String) = json("user_id" to a.id, "name" to name, "phone_number" to a.phone,
            "band_id" to a.bandId, "account_type" to a.type, "verify_state" to a.state, "connection_state" to state,
            "is_account_disabled" to a.disabled, "wearer_type" to a.wearerType)

    private fun connection(wearer: Account, monitor: Account) = connections.firstOrNull { it.wearer == wearer && it.monitor == monitor }

    private fun find(type: String, phone: String) = accounts.firstOrNull { it.type == type && it.phone == phone }

    private fun account(type: String, phone: String) = find(type, phone) ?: Account(accounts.size + 1L, type, phone).also { accounts.add(it) }

    private fun Account.require(type: String) {
        if (this.type != type) throw Failure(1, "Only a $type account can do this")
    }

    private fun parse(date: String): Date = try { format.parse(date) } catch (e: Exception) { Date() }

    private fun hmacSha256(key: String, body: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        doFinal(body).joinToString("") { "%02x".format(it) }
    }

    private fun JsonObject.opt(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun JsonObject.str(key: String): String = opt(key) ?: throw Failure(1, "Missing $key")

    private fun JsonObject.long(key: String): Long? = opt(key)?.toDouble()?.toLong()

    private fun JsonObject.bool(key: String) = opt(key)?.toBoolean() ?: false

    private fun json(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply {
        fields.forEach { (key, value) ->
            add(key, when (value) {
                null -> JsonNull.INSTANCE
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is List<*> -> JsonArray().apply { value.forEach { add(it as JsonElement) } }
                else -> JsonPrimitive(value.toString())
            })
        }
    }
}

/** Starts the stand-in on the port given as the first argument (none or 0: any free port). */
fun main(args: Array<String>) {
    println(Backend(args.firstOrNull()?.toInt() ?: 0).start().url)
}
