/*
 * Serves a wearer's chat by joining local database sources with a remote chat source. getChat
 * keeps one handler per wearer in a map and feeds its BehaviorProcessor with growing pages read
 * from the local chat event store. Each loadMore signal first syncs the page older than the last
 * shown event, then widens the local query. syncEvents fetches remote events, splits them by type
 * and writes every type inside one database transaction. The handler is dropped and its background
 * work disposed when the stream returned by getChat terminates or is cancelled.
 */
package com.norlero.connect.features.chat

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.datasource.local.AlertLocalDataSource
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.api.exception.EnqueuedWhenNoConnectionError
import com.norlero.connect.features.chat.datasource.local.BuzzLocalDataSource
import com.norlero.connect.features.chat.datasource.local.ChatEventLocalDataSource
import com.norlero.connect.features.chat.datasource.local.ChatLocalDataSource
import com.norlero.connect.features.chat.datasource.local.MessageLocalDataSource
import com.norlero.connect.features.chat.datasource.local.MonitorEventLocalDataSource
import com.norlero.connect.features.chat.datasource.remote.ChatRemoteDataSource
import com.norlero.connect.features.chat.model.Buzz
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.chat.model.Message
import com.norlero.connect.features.chat.model.MessageState
import com.norlero.connect.features.chat.model.MonitorEvent
import com.squareup.sqlbrite3.BriteDatabase

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every default local source is built on the same BriteDatabase, which syncEvents also uses to
 * open its transaction.
 */
class ChatRepository(
    private val brite: BriteDatabase,
    private val localChatSource: ChatLocalDataSource = ChatLocalDataSource(brite),
    private val localChatEventSource: ChatEventLocalDataSource = ChatEventLocalDataSource(brite),
    private val localMessageSource: MessageLocalDataSource = MessageLocalDataSource(brite),
    private val localAlertSource: AlertLocalDataSource = AlertLocalDataSource(brite),
    private val localBuzzSource: BuzzLocalDataSource = BuzzLocalDataSource(brite),
    private val localMonitorEventsSource: MonitorEventLocalDataSource = MonitorEventLocalDataSource(
        brite
    ),
    private val remoteChatSource: ChatRemoteDataSource = ChatRemoteDataSource()
) {

    companion object {

        /**
         * Limit of chat messages loading per page
         */
        const val LIMIT = 20
    }

    /**
     * An entry exists from the first getChat for a wearer until the doFinally of the returned
     * stream removes it; loadMore only reaches wearers that have an entry.
     */
    private var chatHandlers: HashMap<Long, ChatHandler> = hashMapOf()

    /**
     * Open chat
     */
    fun getChat(wearerId: Long): Flowable<List<ChatEvent>> {
        //Check is chat is already opened
        val chatHandler = chatHandlers[wearerId]
        // A repeat caller gets the bare processor without the doFinally, so only the first
        // subscriber's termination removes the handler and disposes the work.
        if (chatHandler != null) {
            return chatHandler.messagesProcessor
        }

        //Handler items
        val messagesProcessor = BehaviorProcessor.create<List<ChatEvent>>()
        // The BehaviorProcessor replays the latest list to new subscribers, while this
        // PublishProcessor only carries load-more signals as they arrive.
        val loadMoreProcessor = PublishProcessor.create<Unit>()
        val handler = ChatHandler(messagesProcessor, loadMoreProcessor)

        //Save handler for later usage and closing
        chatHandlers[wearerId] = handler

        //Pagination load more handler
        val pagesToLoad = AtomicInteger(0)
        // startWith adds an initial emission, and each emission bumps the page counter, so the
        // local query limit grows: first 20 events, and after two loadMore calls the counter is 3
        // and the limit is 60. switchMap drops the previous local query each time. A failed sync
        // still emits Unit, so the page still grows.
        val paginationCompletable = handler.loadMoreProcessor.flatMap {
            // The oldest shown event's date is the cursor for the older remote page; with an empty
            // or not yet filled list it is null, and the sync fetches the latest events.
            val lastEvent = handler.messagesProcessor.value?.lastOrNull()
            //Sync with remote events chat
            syncEvents(wearerId, lastEvent?.date)
                //Ignore error and continue
                .onErrorComplete()
                .andThen(Flowable.just(Unit))
        }.startWith(Unit)
            //Count the number of pages that should be loaded
            .map { pagesToLoad.incrementAndGet() }
            //Load chat events
            .switchMap { page -> localChatEventSource.getChatEvents(wearerId, page * LIMIT) }
            //Redirect events to chat messages processor
            .doOnNext { handler.messagesProcessor.onNext(it) }
            .ignoreElements()

        //Sync chat on open
        val syncCompletable = syncEvents(wearerId)
            .onErrorComplete()

        //Combine both completable and run in parallel
        val disposable = Completable.mergeArray(paginationCompletable, syncCompletable)
            .subscribe()

        // Runs on cancel, completion or error of this subscription, stopping both the pagination
        // and the initial sync.
        return handler.messagesProcessor.doFinally {
            //Remove handler from list
            chatHandlers.remove(wearerId)
            disposable.dispose()
        }

    }

    /**
     * A zero time on either date counts as no data, giving false; true only when the read mark is
     * strictly older than the newest message.
     */
    fun hasUnreadMessages(userId: Long): Flowable<Boolean> =
        localChatSource.getLastReadMessageDate(userId)
            .flatMapSingle { lastReadDate ->
                localMessageSource.getLastMessageDate(userId)
                    .map { lastMessageDate ->
                        lastReadDate.time != 0L && lastMessageDate.time != 0L && lastReadDate < lastMessageDate
                    }
            }

    /**
     * The temporary message is saved first; its id, negated, is passed to the remote send. Sending
     * runs on the io scheduler.
     */
    fun sendMessage(wearerId: Long, content: String): Completable =
        localMessageSource.saveTemporaryMessage(wearerId, content)
            .flatMapCompletable { tempMessage ->
                remoteChatSource.sendMessage(wearerId, content, -tempMessage.messageId)
                    .doOnError {
                        // Only this error type marks the saved copy as error; the error itself
                        // still reaches the caller.
                        if (it is EnqueuedWhenNoConnectionError) {
                            val errorMessage = tempMessage.copy(state = MessageState.error)
                            localMessageSource.saveTemporaryMessage(wearerId, errorMessage)
                                .onErrorComplete()
                                .subscribe()
                        }
                    }
            }
            .subscribeOn(Schedulers.io())

    /**
     * Update the date up to which chat messages are read
     */
    fun updateReadMark(wearerId: Long, date: Date) {
        // Fire-and-forget: the write starts immediately and its failures are discarded.
        localChatSource.markLastReadMessage(wearerId, date)
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Trigger loading of the next chat page
     */
    fun loadMore(wearerId: Long) {
        // Does nothing when the chat for this wearer is not open.
        chatHandlers[wearerId]?.loadMoreProcessor?.offer(Unit)
    }

    /**
     * Sync chat events messages
     */
    fun syncEvents(
        wearerId: Long,
        before: Date? = null,
        limit: Int = LIMIT
    ): Completable {
        // The current wearer's own id is sent as 0
        val uid = if (wearerId == Persistency.wearerId) 0L else wearerId
        // filterIsInstance routes each event to the source for its type, and events of other types
        // are not stored. The four syncs run one after another inside the transaction;
        // markSuccessful is called only if all complete, and end always runs, even on error or
        // disposal.
        return remoteChatSource.getEvents(uid, before, limit)
            .flatMapCompletable { events ->
                //Messages sync
                val messagesCompletable = localMessageSource.syncMessages(
                    uid, events.filterIsInstance<Message>()
                )
                //Alert sync
                val alertsCompletable = localAlertSource.syncAlerts(
                    uid, events.filterIsInstance<Alert>()
                )
                //Buzz sync
                val buzzCompletable = localBuzzSource.syncBuzzes(
                    uid, events.filterIsInstance<Buzz>()
                )
                //Monitor event sync
                val monitorEventCompletable = localMonitorEventsSource.syncMonitorEvents(
                    uid, events.filterIsInstance<MonitorEvent>()
                )
                //Make them run in single transaction
                Completable.using(
                    { brite.newTransaction() },
                    { transaction ->
                        messagesCompletable
                            .andThen(alertsCompletable)
                            .andThen(buzzCompletable)
                            .andThen(monitorEventCompletable)
                            .doOnComplete { transaction.markSuccessful() }
                    },
                    { transaction -> transaction.end() }
                )
            }
    }

    /**
     * Sync latest events without awaiting
     */
    fun syncLatestEventsAsync(
        wearerId: Long,
        limit: Int = LIMIT
    ) {
        // Starts the sync of the newest events without a date cursor and discards any error.
        syncEvents(wearerId, limit = limit)
            .onErrorComplete()
            .subscribe()
    }


    /**
     * Pairs the open chat's output stream with its load-more trigger.
     */
    private data class ChatHandler(
        val messagesProcessor: BehaviorProcessor<List<ChatEvent>>,
        val loadMoreProcessor: PublishProcessor<Unit>
    )


}
