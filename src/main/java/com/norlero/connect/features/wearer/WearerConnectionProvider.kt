/*
 * Builds the wearer list from every wearer connection. For each connection, its latest pending
 * local alert and its unread-messages flag are combined into one Wearer, and the per-connection
 * streams are combined into the list. switchMap drops the streams of the previous connection list
 * whenever a new one arrives. getWearers and getWearer both read this one shared stream.
 */
package com.norlero.connect.features.wearer

import com.norlero.connect.common.util.mapNullable
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables

/**
 * One wearer per wearer connection, pending ones included, with its visible alert and unread flag.
 */
class WearerConnectionProvider(
    connectionRepository: ConnectionRepository,
    private val alertRepository: AlertRepository,
    private val chatRepository: ChatRepository
) : WearerProvider {

    /**
     * combineLatest emits only after every wearer stream has emitted, and over an empty list it
     * would complete without emitting anything, so an empty list is sent directly.
     * replay(1).refCount() shares one upstream among all subscribers and hands each new subscriber
     * the last list.
     */
    private val wearers: Flowable<List<Wearer>> = connectionRepository
        .getWearerConnections(onlyAccepted = false)
        .switchMap { connections ->
            if (connections.isEmpty()) Flowable.just(emptyList())
            else Flowable.combineLatest(connections.map { toWearer(it) }) { it.map { wearer -> wearer as Wearer } }
        }
        .replay(1).refCount()

    override fun getWearers(): Flowable<List<Wearer>> = wearers

    override fun getWearer(userId: Long): Flowable<Wearer>? =
        wearers.mapNullable { list -> list.firstOrNull { it.userId == userId } }

    /**
     * The connection fields come from the snapshot captured in this lambda, so only a new
     * connection list from the repository changes them, while alert and unread changes rebuild the
     * Wearer.
     */
    private fun toWearer(connection: Connection): Flowable<Wearer> =
        Flowables.combineLatest(
            alertRepository.getLatestPendingLocalAlert(connection.userId),
            chatRepository.hasUnreadMessages(connection.userId)
        ) { alert, unread ->
            Wearer(
                userId = connection.userId,
                bandId = connection.bandId,
                name = connection.name,
                phoneNumber = connection.phoneNumber,
                alert = alert.value,
                unreadMessages = unread,
                isAccountSuspended = connection.isAccountSuspended,
                isConnectionAccepted = connection.connectionState == ConnectionState.ACCEPTED,
                wearerType = connection.wearerType
            )
        }
}
