/*
 * Harrier is a single entry point for server calls: each public method packs its arguments into an
 * endpoint operation object and returns an RxJava Single of that endpoint's response. Calls go one
 * of two ways. Some go through execute, which subscribes to the operation's own Single on the IO
 * scheduler. Others go through enqueue, which hands the operation and a retry limit to one shared
 * NetQueue. The queue and the phone battery reading both depend on a Context that Koin injects,
 * and status updates also read the current profile from Persistency and band details from
 * BandManager.
 */
package com.norlero.connect.features.api

import android.content.Context
import android.os.Build

import com.norlero.connect.BuildConfig
import com.norlero.connect.common.logging.DiagnosticReport
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.features.activity.model.Activity
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.api.base.BaseOperation
import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.api.endpoints.AddMonitorConnectionOperation
import com.norlero.connect.features.api.endpoints.AddMonitorConnectionResponse
import com.norlero.connect.features.api.endpoints.AddWearerConnectionOperation
import com.norlero.connect.features.api.endpoints.AddWearerConnectionResponse
import com.norlero.connect.features.api.endpoints.ConfirmMonitorConnectionOperation
import com.norlero.connect.features.api.endpoints.ConfirmMonitorConnectionResponse
import com.norlero.connect.features.api.endpoints.DisconnectMonitorOperation
import com.norlero.connect.features.api.endpoints.DisconnectMonitorResponse
import com.norlero.connect.features.api.endpoints.DisconnectWearerOperation
import com.norlero.connect.features.api.endpoints.DisconnectWearerResponse
import com.norlero.connect.features.api.endpoints.GetChatEventsMonitorOperation
import com.norlero.connect.features.api.endpoints.GetChatEventsResponse
import com.norlero.connect.features.api.endpoints.GetChatEventsWearerOperation
import com.norlero.connect.features.api.endpoints.GetChatMessagesMonitorOperation
import com.norlero.connect.features.api.endpoints.GetChatMessagesResponse
import com.norlero.connect.features.api.endpoints.GetChatMessagesWearerOperation
import com.norlero.connect.features.api.endpoints.GetContactListMonitorOperation
import com.norlero.connect.features.api.endpoints.GetContactListMonitorResponse
import com.norlero.connect.features.api.endpoints.GetContactListWearerOperation
import com.norlero.connect.features.api.endpoints.GetContactListWearerResponse
import com.norlero.connect.features.api.endpoints.GetLastAlertsMonitorOperation
import com.norlero.connect.features.api.endpoints.GetLastAlertsResponse
import com.norlero.connect.features.api.endpoints.GetLastAlertsWearerOperation
import com.norlero.connect.features.api.endpoints.GetSettingsMonitorOperation
import com.norlero.connect.features.api.endpoints.GetSettingsResponse
import com.norlero.connect.features.api.endpoints.GetSettingsWearerOperation
import com.norlero.connect.features.api.endpoints.GetWearerBandInfoOperation
import com.norlero.connect.features.api.endpoints.GetWearerBandInfoResponse
import com.norlero.connect.features.api.endpoints.GetWearerLastLocationOperation
import com.norlero.connect.features.api.endpoints.GetWearerLastLocationResponse
import com.norlero.connect.features.api.endpoints.GetZonesOperation
import com.norlero.connect.features.api.endpoints.GetZonesResponse
import com.norlero.connect.features.api.endpoints.IsAccountRegistered
import com.norlero.connect.features.api.endpoints.IsAccountRegisteredResponse
import com.norlero.connect.features.api.endpoints.PushTokenOperation
import com.norlero.connect.features.api.endpoints.PushTokenResponse
import com.norlero.connect.features.api.endpoints.RegisterMonitorOperation
import com.norlero.connect.features.api.endpoints.RegisterMonitorResponse
import com.norlero.connect.features.api.endpoints.RegisterWearerOperation
import com.norlero.connect.features.api.endpoints.RegisterWearerResponse
import com.norlero.connect.features.api.endpoints.ResendVerificationOperation
import com.norlero.connect.features.api.endpoints.ResendVerificationResponse
import com.norlero.connect.features.api.endpoints.SendActivityOperation
import com.norlero.connect.features.api.endpoints.SendActivityResponse
import com.norlero.connect.features.api.endpoints.SendBuzzOperation
import com.norlero.connect.features.api.endpoints.SendBuzzResponse
import com.norlero.connect.features.api.endpoints.SendChatMessageMonitorOperation
import com.norlero.connect.features.api.endpoints.SendChatMessageResponse
import com.norlero.connect.features.api.endpoints.SendChatMessageWearerOperation
import com.norlero.connect.features.api.endpoints.SendLogsOperation
import com.norlero.connect.features.api.endpoints.SendLogsResponse
import com.norlero.connect.features.api.endpoints.SendMonitorSuggestionOperation
import com.norlero.connect.features.api.endpoints.SendMonitorSuggestionResponse
import com.norlero.connect.features.api.endpoints.SendSettingsMonitorOperation
import com.norlero.connect.features.api.endpoints.SendSettingsResponse
import com.norlero.connect.features.api.endpoints.SendSettingsWearerOperation
import com.norlero.connect.features.api.endpoints.StatusUpdateMonitorOperation
import com.norlero.connect.features.api.endpoints.StatusUpdateResponse
import com.norlero.connect.features.api.endpoints.StatusUpdateWearerOperation
import com.norlero.connect.features.api.endpoints.UbinLookupOperation
import com.norlero.connect.features.api.endpoints.UbinLookupResponse
import com.norlero.connect.features.api.endpoints.UnregisterWearerOperation
import com.norlero.connect.features.api.endpoints.UnregisterWearerResponse
import com.norlero.connect.features.api.endpoints.UpdateAlertMonitorOperation
import com.norlero.connect.features.api.endpoints.UpdateAlertResponse
import com.norlero.connect.features.api.endpoints.UpdateAlertWearerOperation
import com.norlero.connect.features.api.endpoints.VerifyMonitorAccountOperation
import com.norlero.connect.features.api.endpoints.VerifyMonitorAccountResponse
import com.norlero.connect.features.api.endpoints.VerifyWearerAccountOperation
import com.norlero.connect.features.api.endpoints.VerifyWearerAccountResponse
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.band.BandManager

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.TimeZone

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * As a KoinComponent the object can resolve dependencies with inject() without a constructor, and
 * being an object it holds one queue for the whole process.
 */
object Harrier : KoinComponent {

    /**
     * Koin resolves this on first read rather than at object creation, so a Context definition
     * must already be registered by the time the queue is built or a battery level is read.
     */
    val context: Context by inject()

    /**
     * Lazy, so the NetQueue is created on the first enqueue call, and every queued operation after
     * that shares the same instance.
     */
    private val queue by lazy {
        NetQueue(context)
    }

    /**
     * Registration, verification and lookup calls go through execute, so each runs once, directly,
     * with no queue and no retries; any failure reaches the subscriber.
     */
    fun registerMonitor(name: String, phone: String) =
        execute(RegisterMonitorOperation(name, phone))

    fun registerWearer(
        name: String,
        phone: String,
        bandId: String
    ) = execute(RegisterWearerOperation(name, phone, bandId))

    fun verifyMonitorAccount(phoneNumber: String, code: String) =
        execute(VerifyMonitorAccountOperation(phoneNumber, code))

    fun verifyWearerAccount(phoneNumber: String, code: String) =
        execute(VerifyWearerAccountOperation(phoneNumber, code))

    fun isAccountRegistered(isWearer: Boolean, phoneNumber: String) =
        execute(IsAccountRegistered(isWearer, phoneNumber))

    fun ubinLookup(bandId: String) = execute(UbinLookupOperation(bandId))

    /**
     * Both public variants share one private call and differ only in the fixed account type string
     * they pass, "monitor" or "wearer".
     */
    fun resendVerificationCodeMonitor(phoneNumber: String) =
        resendVerificationCode(phoneNumber, "monitor")

    fun resendVerificationCodeWearer(phoneNumber: String) =
        resendVerificationCode(phoneNumber, "wearer")

    private fun resendVerificationCode(phoneNumber: String, accountType: String) =
        execute(ResendVerificationOperation(phoneNumber, accountType))

    fun addWearer(phoneNumber: String, wearerPhoneNumber: String) =
        execute(AddWearerConnectionOperation(phoneNumber, wearerPhoneNumber))

    fun addMonitor(bandId: String, monitorPhoneNumber: String, monitorName: String) =
        execute(AddMonitorConnectionOperation(bandId, monitorPhoneNumber, monitorName))

    fun getContactListMonitor(phoneNumber: String) =
        execute(GetContactListMonitorOperation(phoneNumber))

    fun getContactListWearer(bandId: String) = execute(GetContactListWearerOperation(bandId))

    /**
     * Queued with the default retry limit of 0, so it passes through NetQueue but gets no extra
     * attempts from this call.
     */
    fun confirmMonitorConnection(bandId: String, monitorUserId: Long, isAccepted: Boolean) =
        enqueue(ConfirmMonitorConnectionOperation(bandId, monitorUserId, isAccepted))

    fun disconnectMonitor(userId: Long, bandId: String) =
        execute(DisconnectMonitorOperation(userId, bandId))

    fun disconnectWearer(userId: Long, phoneNumber: String) =
        execute(DisconnectWearerOperation(userId, phoneNumber))

    fun unregisterWearer(phoneNumber: String, bandId: String) =
        execute(UnregisterWearerOperation(phoneNumber, bandId))

    /**
     * The operation takes the token before the phone number, the reverse of this method's own
     * order, and adds fixed platform and app strings.
     */
    fun postPushToken(phoneNumber: String, token: String) =
        enqueue(PushTokenOperation(token, phoneNumber, "android", "connect"))

    /**
     * Alert history reads are queued with up to 2 retries, unlike the other read calls, which use
     * execute.
     */
    fun getLastAlertsMonitor(
        phoneNumber: String,
        wearerId: Long,
        onlyPending: Boolean
    ) = enqueue(GetLastAlertsMonitorOperation(phoneNumber, wearerId, onlyPending), 2)

    fun getLastAlertsWearer(bandId: String, onlyPending: Boolean) =
        enqueue(GetLastAlertsWearerOperation(bandId, onlyPending), 2)

    /**
     * The monitor side marks an alert cleared and the wearer side marks it cancelled; both are
     * queued with up to 5 retries.
     */
    fun clearAlert(phoneNumber: String, alertId: Long) =
        enqueue(UpdateAlertMonitorOperation(phoneNumber, alertId, AlertState.cleared), 5)

    fun cancelAlert(bandId: String, alertId: Long) =
        enqueue(UpdateAlertWearerOperation(bandId, alertId, AlertState.cancelled), 5)

    /**
     * Picks the side from Persistency.isWearerProfile when called. The monitor branch has no
     * location parameters, so latitude and longitude are dropped for monitors. Both branches
     * return Single<StatusUpdateResponse>.
     */
    fun statusUpdate(
        alert: StatusUpdateType,
        date: Date = Date(),
        notes: String? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ) = if (Persistency.isWearerProfile) {
        statusUpdateWearer(alert, date, notes, latitude, longitude)
    } else {
        statusUpdateMonitor(alert, date, notes)
    }

    /**
     * bandId defaults to Persistency.bandSerial, read at each call, so it may be null.
     * enqueue=true sends through the queue with 5 retries; false runs the operation once directly.
     */
    fun statusUpdateWearer(
        alert: StatusUpdateType,
        date: Date = Date(),
        notes: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        activity: Int? = null,
        bandId: String? = Persistency.bandSerial,
        enqueue: Boolean = true
    ): Single<StatusUpdateResponse> {
        // A local delegated property is only resolved when first read, and it is only read under
        // isWearerProfile, so monitor profiles never look up a BandManager here.
        val bandManager by inject<BandManager>()
        // paired is null for non-wearers or when no band is paired, and each band field below then
        // falls back to a default. For example, with no band the report carries battery 0,
        // charging false, an empty firmware string, uptime 0 and isBandPaired false.
        val paired = if (Persistency.isWearerProfile) bandManager.pairedBand else null
        val operation = StatusUpdateWearerOperation(
            date,
            paired?.batteryLevel ?: 0,
            paired?.isCharging ?: false,
            alert,
            firmware = paired?.firmwareRevision.orEmpty(),
            software = BuildConfig.VERSION_NAME,
            uptime = paired?.bandUpTime?.toInt() ?: 0,
            isBandPaired = paired?.isConnected ?: false,
            bluetoothState = if (Persistency.isWearerProfile) {
                // A non-wearer never touches bandManager and reports the literal "Off".
                bandManager.bluetoothState
            } else "Off",
            notes = notes,
            bandId = bandId,
            latitude = latitude,
            longitude = longitude,
            activity = activity,
            maker = Build.MANUFACTURER ?: "Unknown",
            model = Build.MODEL ?: "Unknown",
            os = Build.VERSION.RELEASE ?: "Unknown",
            phoneBattery = AppState.getBatteryLevel(context)
        )

        // Defaults to the queue; callers that want a single direct attempt pass enqueue = false.
        return if (enqueue) {
            enqueue(operation, maxRetries = 5)
        } else {
            execute(operation)
        }
    }

    /**
     * phoneNumber defaults to Persistency.profilePhone at call time and may be null. Monitor
     * status updates are always queued with 5 retries, with no direct path.
     */
    fun statusUpdateMonitor(
        alert: StatusUpdateType,
        date: Date = Date(),
        notes: String? = null,
        phoneNumber: String? = Persistency.profilePhone
    ): Single<StatusUpdateResponse> {
        return enqueue(
            StatusUpdateMonitorOperation(
                date,
                alert,
                BuildConfig.VERSION_NAME,
                notes,
                phoneNumber,
                maker = Build.MANUFACTURER ?: "Unknown",
                model = Build.MODEL ?: "Unknown",
                os = Build.VERSION.RELEASE ?: "Unknown",
                phoneBattery = AppState.getBatteryLevel(context)
            ),
            maxRetries = 5
        )
    }

    /**
     * The band info, location, zone, chat and settings reads below use execute, so they run once
     * with no retries. Nullable arguments such as range, date and limit are passed to the
     * operation unchanged.
     */
    fun getWearerBandInfo(phoneNumber: String, wearerId: Long) =
        execute(GetWearerBandInfoOperation(phoneNumber, wearerId))

    fun getWearerLastLocations(phoneNumber: String, wearerId: Long, range: Int?) =
        execute(GetWearerLastLocationOperation(phoneNumber, wearerId, range))

    fun getWearerZones(phoneNumber: String, wearerId: Long) =
        execute(GetZonesOperation(phoneNumber, wearerId))

    fun getChatMessagesMonitor(phoneNumber: String, wearerId: Long, date: Date? = null, limit: Int? = null) =
        execute(GetChatMessagesMonitorOperation(phoneNumber, wearerId, date, limit))

    fun getChatMessagesWearer(bandId: String, date: Date? = null, limit: Int? = null) =
        execute(GetChatMessagesWearerOperation(bandId, date, limit))

    fun getChatEventsMonitor(phoneNumber: String, wearerId: Long, date: Date? = null, limit: Int? = null) =
        execute(GetChatEventsMonitorOperation(phoneNumber, wearerId, date, limit))

    fun getChatEventsWearer(bandId: String, date: Date? = null, limit: Int? = null) =
        execute(GetChatEventsWearerOperation(bandId, date, limit))

    /**
     * Outgoing chat messages are queued with 0 retries, and localId travels with the operation to
     * the server.
     */
    fun sendChatMessageMonitor(phoneNumber: String, wearerId: Long, message: String, localId: Long) =
        enqueue(SendChatMessageMonitorOperation(phoneNumber, wearerId, message, localId))

    fun sendChatMessageWearer(bandId: String, message: String, localId: Long) =
        enqueue(SendChatMessageWearerOperation(bandId, message, localId))

    fun sendBuzz(phoneNumber: String, wearerId: Long) =
        enqueue(SendBuzzOperation(phoneNumber, wearerId))

    /**
     * DiagnosticReport.getReport() is called here, so the logs reflect the moment of the call
     * rather than the moment the queue sends them. date defaults to now.
     */
    fun sendLogs(phoneNumber: String, bandId: String?, date: Date = Date()) =
        enqueue(SendLogsOperation(phoneNumber, bandId, date, DiagnosticReport.getReport()))

    /**
     * Activity uploads go through execute, so a failed upload is not retried by the queue.
     */
    fun sendActivity(bandId: String, activityList: List<Activity>) =
        execute(SendActivityOperation(bandId, activityList))

    fun getSettingsMonitor(phoneNumber: String) =
        execute(GetSettingsMonitorOperation(phoneNumber))

    fun getSettingsWearer(bandId: String) =
        execute(GetSettingsWearerOperation(bandId))

    /**
     * The device's default time zone ID, such as "Europe/Berlin", is added at call time. Null
     * flags are passed through as they are rather than replaced with defaults.
     */
    fun sendSettingsMonitor(
        phoneNumber: String,
        alertEnabledOOR: Boolean?,
        alertEnabledLowBattery: Boolean?
    ): Single<SendSettingsResponse> {
        return enqueue(
            SendSettingsMonitorOperation(
                phoneNumber,
                alertEnabledOOR,
                alertEnabledLowBattery,
                TimeZone.getDefault().id
            )
        )
    }

    /**
     * Same as the monitor variant, with bandSensitivity passed through and possibly null. The
     * write is queued with 0 retries.
     */
    fun sendSettingsWearer(
        bandId: String,
        alertEnabledOOR: Boolean?,
        alertEnabledLowBattery: Boolean?,
        bandSensitivity: Int?
    ): Single<SendSettingsResponse> {
        return enqueue(
            SendSettingsWearerOperation(
                bandId,
                alertEnabledOOR,
                alertEnabledLowBattery,
                bandSensitivity,
                TimeZone.getDefault().id
            )
        )
    }

    /**
     * Suggestions are queued with the default retry limit of 0.
     */
    fun sendMonitorSuggestion(
        phoneNumber: String,
        chatWearerId: Long,
        monitorPhoneNumber: String,
        monitorName: String
    ) = enqueue(
        SendMonitorSuggestionOperation(
            phoneNumber,
            chatWearerId,
            monitorPhoneNumber,
            monitorName
        )
    )

    /**
     * subscribeOn moves the subscription to the IO scheduler. No observeOn is applied, so callers
     * that update the UI must switch threads themselves.
     */
    private fun <Response : BaseResponse> execute(operation: BaseOperation<*, Response>) =
        operation.executeAsSingle()
            .subscribeOn(Schedulers.io())

    /**
     * The first call here creates the lazy queue. maxRetries defaults to 0, and how retries are
     * applied is up to NetQueue. The resulting Single is also subscribed on the IO scheduler.
     */
    private fun <Response : BaseResponse> enqueue(operation: BaseOperation<*, Response>, maxRetries: Int = 0) =
        queue.enqueue(operation, maxRetries)
            .subscribeOn(Schedulers.io())
}
