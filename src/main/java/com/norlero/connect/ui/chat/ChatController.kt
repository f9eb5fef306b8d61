/*
 * Runs the chat screen for one wearer, identified by the id kept in the controller's arguments.
 * The view sets up a reversed list bound to ChatAdapter, forwards sends, paging and taps to
 * ChatPresenter, and renders the presenter's stateRelay through three separate subscriptions: list
 * items, toolbar title and the no-connections banner. The presenter is built lazily and destroyed
 * only in onDestroy, so it outlives view destruction and recreation. Navigation goes through the
 * router: popping back, handing off to MainController, or pushing AddConnectionController.
 */
package com.norlero.connect.ui.chat

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_SEND
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.chat.model.MessageState
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.addconnection.AddConnectionType
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.widget.EndlessRecyclerViewScrollListener
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Flowable

import kotlinx.android.synthetic.main.chat_controller.view.*

class ChatController(bundle: Bundle) : BaseController(bundle), ChatAdapter.Listener {

    // Puts the id into a Bundle so the primary constructor, which Conductor uses when restoring,
    // sees the same arguments.
    constructor(wearerId: Long) : this(Bundle().apply {
        putLong(WEARER_ID_KEY, wearerId)
    })

    // Bundle.getLong returns 0 when the key is absent, and 0 is what hides the suggest-monitor
    // button below.
    private val wearerId: Long = args.getLong(WEARER_ID_KEY)
    // First touched in onViewCreated; it survives view teardown because only onDestroy destroys
    // it.
    private val presenter by lazy { ChatPresenter(wearerId) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.chat_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        containerView.chat_toolbar.setNavigationOnClickListener { router.popController(this) }

        // With reverseLayout the newest item sits at the bottom, so the endless listener's
        // onLoadMore fires as the user scrolls toward the top, which is why it logs
        // chatScrollToTop before loading older items.
        val layoutManager = LinearLayoutManager(view.context).apply { reverseLayout = true }
        containerView.chat_recycler.layoutManager = layoutManager
        containerView.chat_recycler.itemAnimator = null
        val adapter = ChatAdapter(this)
        containerView.chat_recycler.adapter = adapter
        containerView.chat_recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                Analytics.logEvent(Event.UI.chatScrollToTop)
                presenter.loadMore()
            }
        })

        val editorObservable = RxTextView
            .editorActionEvents(containerView.chat_edit_field)

        // Only the send action triggers a send; other editor actions, such as done or next, are
        // ignored.
        editorObservable.subscribeWithView { event ->
            if (event.actionId() == IME_ACTION_SEND)
                sendMessageIfNeeded()
        }

        containerView.chat_send_btn
            .clicks()
            .subscribeWithView { sendMessageIfNeeded() }

        containerView.chat_no_connections_layout
            .clicks()
            .subscribeWithView { openConnections() }

        // A wearerId of 0 hides the image, so it can't open AddConnectionController with that id.
        containerView.chat_suggest_monitor_image.visibility = if (wearerId != 0L) View.VISIBLE else View.GONE
        containerView.chat_suggest_monitor_image
            .clicks()
            .subscribeWithView { openSuggestMonitor() }

        // Compares by reference, so a new state reusing the same events and monitors instances is
        // skipped, even if only wearer changed.
        presenter
            .stateRelay
            .distinctUntilChanged { t1, t2 -> t1.events === t2.events && t1.monitors === t2.monitors }
            .subscribeWithView { state ->
                adapter.setItems(state.events, state.monitors, state.wearer)
            }

        // States with no wearer or no name emit nothing, so the title keeps the last name instead
        // of blanking. distinctUntilChanged then skips re-setting identical text.
        presenter
            .stateRelay
            .flatMap {
                it.wearer?.name?.let { Flowable.just(it) }
                    ?: Flowable.empty()
            }
            .distinctUntilChanged()
            .subscribeWithView { wearerName ->
                containerView.chat_toolbar_text.text = wearerName
            }

        presenter.stateRelay
            .map { state -> state.showNoConnectionsMessage }
            .distinctUntilChanged()
            .subscribeWithView { show ->
                containerView.chat_no_connections_layout.visibility = if (show) View.VISIBLE else View.GONE
            }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        Analytics.logEvent(Event.Screens.connectionChat)
    }

    override fun onChangeStarted(handler: ControllerChangeHandler, type: ControllerChangeType) {
        super.onChangeStarted(handler, type)

        // Runs for any exit, push or pop. A null activity or a missing service skips hiding.
        if (!type.isEnter) { // hide keyboard
            val inputService = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager

            inputService?.hideSoftInputFromWindow(containerView.chat_edit_field.windowToken, 0)
        }
    }

    override fun onDestroyView(view: View) {
        containerView.chat_toolbar.setNavigationOnClickListener(null)
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    // Only an empty field is rejected, so whitespace-only text like "  " is still sent. The field
    // is cleared before the presenter call.
    private fun sendMessageIfNeeded() {
        val message = containerView.chat_edit_field.text.toString()
        if (message.isEmpty()) {
            return
        }

        Analytics.logEvent(Event.UI.chatSend)

        containerView.chat_edit_field.text.clear()

        presenter.sendMessage(message)
    }

    private fun showMessageNotSentErrorDialog() {
        val activity = activity ?: return

        Analytics.logEvent(Event.Dialogs.chatCantSendMessage)
        MaterialDialog
            .Builder(activity)
            .content(R.string.send_message_error)
            .positiveText(android.R.string.ok)
            .show()
    }

    private fun openConnections() {
        // Searches the whole backstack for a MainController. If none exists, the tap does nothing
        // and this screen stays.
        val mainTransaction = router.backstack.firstOrNull { it.controller() is MainController }
        if (mainTransaction != null) {
            // Pops this chat first, then asks the found MainController to show its connections.
            router.popController(this)
            (mainTransaction.controller() as MainController).openConnections()
        }
    }

    private fun openSuggestMonitor() {
        val controller = AddConnectionController(AddConnectionType.ShareContact(wearerId))
        router.pushController(controller.withHorizontalTransaction())
    }

    // Taps on messages in any state other than error are ignored. The error dialog only informs
    // and offers no resend.
    override fun onMyMessageClicked(event: ChatEvent.Message) {
        if (event.message.state == MessageState.error) {
            showMessageNotSentErrorDialog()
        }
    }

    // presenter.addContact runs only on the positive button. Dismissing the dialog or pressing no
    // adds nothing.
    override fun onAddContactClicked(event: ChatEvent.SuggestMonitor) {
        val activity = activity ?: return
        MaterialDialog
            .Builder(activity)
            .content(activity.getString(R.string.suggest_monitor_confirmation_dialog, event.monitorName))
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.no)
            .onPositive { _, _ ->
                presenter.addContact(event)
            }
            .show()
    }

    private companion object {
        const val WEARER_ID_KEY = "ChatController.wearer_id"
    }

}
