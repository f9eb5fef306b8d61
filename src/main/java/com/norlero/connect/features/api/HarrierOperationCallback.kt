/*
 * Runs the follow-up work for operations that succeeded. Status-update responses may start a
 * throttled log upload and a forced push-token send, and sent chat messages start a chat event
 * sync. onSuccess picks the handler by the operation's runtime type and ignores any type it does
 * not list. The only shared state is the time of the last log upload.
 */
package com.norlero.connect.features.api

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.base.BaseOperation
import com.norlero.connect.features.api.endpoints.SendBuzzOperation
import com.norlero.connect.features.api.endpoints.SendChatMessageMonitorOperation
import com.norlero.connect.features.api.endpoints.SendChatMessageWearerOperation
import com.norlero.connect.features.api.endpoints.StatusUpdateMonitorOperation
import com.norlero.connect.features.api.endpoints.StatusUpdateResponse
import com.norlero.connect.features.api.endpoints.StatusUpdateWearerOperation
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.push.Firebase
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Date

object HarrierOperationCallback : KoinComponent {
    // Don't send logs too often.
    private const val SEND_LOGS_THRESHOLD = 5000L
    /**
     * Starts at the epoch, so the first status response always passes the 5000 ms check.
     */
    private var lastSentLogDate: Date = Date(0)

    private val chatRepository: ChatRepository by inject()

    fun onSuccess(operation: BaseOperation<*, *>) {
        when (operation) {
            is StatusUpdateMonitorOperation -> operation.response?.let { onStatusUpdateResponse(it) }
            is StatusUpdateWearerOperation -> operation.response?.let { onStatusUpdateResponse(it) }
            is SendChatMessageMonitorOperation -> onChatMessageSent(operation)
            is SendChatMessageWearerOperation -> onChatMessageSent(operation)
            is SendBuzzOperation -> onBuzzSent(operation)
        }
    }

    private fun onStatusUpdateResponse(response: StatusUpdateResponse) {
        val logsRequested = response.result.logs
        val forceSendPushToken: Boolean = response.result.forceSendPush ?: false
        // Example: with the last upload at 10,000 ms and a response at 14,000 ms, the gap is
        // 4,000, which is below 5000, so logs are skipped.
        val sendLogs = (Date().time - lastSentLogDate.time) >= SEND_LOGS_THRESHOLD
        if (null != logsRequested && sendLogs) {
            // The timestamp is reset whenever logs is non-null, even when it is false, so a false
            // flag also opens a new 5-second window.
            lastSentLogDate = Date()
            val profilePhone = Persistency.profilePhone
            val bandSerial = Persistency.bandSerial

            // Upload errors are swallowed and the result is dropped, so nothing waits on the
            // upload.
            if (logsRequested) Harrier.sendLogs(profilePhone, bandSerial).ignoreElement()
                    .onErrorComplete().subscribe()
        }
        if (forceSendPushToken) {
            Firebase.sendTokenToServerIfNeeded(forceSend = true)
        }
    }

    private fun onChatMessageSent(operation: SendChatMessageMonitorOperation) {
        chatRepository.syncLatestEventsAsync(wearerId = operation.wearerId)
    }

    private fun onChatMessageSent(@Suppress("UNUSED_PARAMETER") operation: SendChatMessageWearerOperation) {
        // Wearer-side sends pass 0 as wearerId, while the monitor variant passes the operation's
        // own wearerId.
        chatRepository.syncLatestEventsAsync(wearerId = 0)
    }

    private fun onBuzzSent(@Suppress("UNUSED_PARAMETER") operation: SendBuzzOperation) {
    }
}
