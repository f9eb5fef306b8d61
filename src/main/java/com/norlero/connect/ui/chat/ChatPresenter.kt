/*
 * Keeps the view state of one wearer's chat screen and pushes each new ChatViewState to
 * subscribers of stateRelay. Building the presenter starts the loads. Monitor connections load
 * when wearerId is 0. Then the wearer's first value loads, and only after that the chat events, so
 * events never arrive before the wearer. Each state assignment also moves the read mark to the
 * newest event.
 */
package com.norlero.connect.ui.chat

import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.Contact
import com.norlero.connect.features.wearer.WearerManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Date

class ChatPresenter(private val wearerId: Long) : KoinComponent {

    private val repository: ChatRepository by inject()
    private val connectionRepository: ConnectionRepository by inject()
    private val wearerManager: WearerManager by inject()

    private var state = ChatViewState()
        /**
         * By this point, state already returns the new value, so the read mark follows the events
         * just assigned. An empty event list leaves the mark unchanged.
         */
        private set(value) {
            field = value
            // The newest event comes first; mark the chat as read up to it
            val newest = state.events.firstOrNull()
            if (newest != null) {
                updateReadMark(newest.date)
            }
            stateRelay.offer(value)
        }

    /**
     * Seeded with the initial state, so a new subscriber gets the current state at once.
     */
    val stateRelay = BehaviorProcessor.createDefault(state)

    private val disposables = CompositeDisposable()

    init {
        // Monitor connections load only when wearerId is 0. An empty contact list turns on the
        // no-connections message.
        if (wearerId == 0L) {
            connectionRepository.getMonitorConnections()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { contacts -> state = state.copy(monitors = contacts, showNoConnectionsMessage = contacts.isEmpty()) }
                .subscribe()
                .addTo(disposables)
        }

        loadWearer()
    }

    private fun loadWearer() {
        // If getWearer returns null, neither the wearer nor the chat is loaded. take(1) makes
        // loadChat start exactly once, after the wearer is in state.
        wearerManager.getWearer(wearerId)?.let {
            it
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { wearer ->
                    state = state.copy(wearer = wearer)
                }
                .doOnNext { loadChat() }
                .subscribe()
                .addTo(disposables)
        }
    }

    private fun loadChat() {
        repository.getChat(wearerId)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { events ->
                state = state.copy(events = events)
            }
            .subscribe()
            .addTo(disposables)
    }

    fun sendMessage(content: String) {
        if (!content.isBlank()) {
            // Blank input is dropped. This subscription is not added to disposables, so destroy
            // does not cancel it.
            repository.sendMessage(wearerId, content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        }
    }

    fun loadMore() {
        repository.loadMore(wearerId)
    }

    private fun updateReadMark(date: Date) {
        repository.updateReadMark(wearerId, date)
    }

    fun destroy() {
        disposables.dispose()
    }

    fun addContact(event: ChatEvent.SuggestMonitor) {
        val contact = Contact(
            event.monitorName,
            event.monitorPhone,
            true
        )
        // onErrorComplete turns any error into completion, so a failed add gives no signal.
        connectionRepository.addConnection(contact)
            .onErrorComplete()
            .subscribe()
    }
}
