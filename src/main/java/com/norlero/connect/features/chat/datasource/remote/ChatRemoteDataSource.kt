/*
 * Loads a wearer's chat events and sends chat messages through Harrier. Each call hands
 * wearerOperation two lambdas: a wearer call and a monitor call keyed by phone number. Both
 * methods defer the work until subscription.
 */
package com.norlero.connect.features.chat.datasource.remote

import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.util.wearerOperation
import com.norlero.connect.features.chat.ChatRepository
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date

class ChatRemoteDataSource {

    fun getEvents(wearerId: Long, before: Date?, limit: Int = ChatRepository.LIMIT): Single<List<Any>> {
        // Deferring re-runs wearerOperation on every subscription, so a retry sends a fresh
        // request; a null before is passed on unchanged.
        return Single.defer {
            wearerOperation(wearerId,
                    { Harrier.getChatEventsWearer(it, before, limit) },
                    { phoneNumber -> Harrier.getChatEventsMonitor(phoneNumber, wearerId, before, limit) })
                    .map { it.result.events }
        }
    }

    fun sendMessage(wearerId: Long, message: String, localId: Long): Completable {
        return Completable.defer {
            wearerOperation(wearerId,
                    { Harrier.sendChatMessageWearer(it, message, localId) },
                    { phoneNumber -> Harrier.sendChatMessageMonitor(phoneNumber, wearerId, message, localId) }
            ).ignoreElement()
        }
    }
}
