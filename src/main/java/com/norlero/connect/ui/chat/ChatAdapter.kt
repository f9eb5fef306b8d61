/*
 * Drives the chat RecyclerView. setItems takes the events, monitors and wearer, and builds a
 * second list that inserts time-mark rows before messages that follow a long gap. Every position,
 * view type and bind reads that derived list, not the raw events. Each event subtype maps to one
 * view type and holder, and binding casts the item to what that holder expects. Message and
 * suggest-monitor holders receive the adapter itself, and its position-based click methods forward
 * typed events to the Listener.
 */
package com.norlero.connect.ui.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.chat.model.ChatRepresentable
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.wearer.Wearer
import java.util.Date

class ChatAdapter(private val listener: Listener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Last event list handed to setItems, kept only for the reference check that decides whether
     * to rebuild timedItems.
     */
    private var items: List<ChatEvent> = emptyList()
    /**
     * Events plus inserted TimeMarkEvent rows in display order; the source of every adapter
     * position.
     */
    private var timedItems: List<ChatRepresentable> = emptyList()
    private var monitors: List<Connection> = emptyList()
    private var wearer: Wearer? = null

    /**
     * Read once when the adapter is created, so later changes to the profile phone do not change
     * how messages are classified.
     */
    private val myPhone = Persistency.profilePhone

    override fun getItemCount() = timedItems.size

    /**
     * Inputs are compared by reference, not content: a caller must pass a new list instance for a
     * change to be seen, and an equal-content copy still triggers a full rebuild.
     */
    fun setItems(items: List<ChatEvent>, monitors: List<Connection>, wearer: Wearer?) {

        this.wearer = wearer

        val needUpdateSuggestions =
                if (this.monitors !== monitors) {

                    this.monitors = monitors

                    true
                } else
                    false

        // A new event list triggers a full refresh that also covers changed monitors, so the
        // suggestion-only refresh below runs only when the events are unchanged.
        if (this.items !== items) {

            this.items = items

            // Events are walked in reverse and marks are added ahead of qualifying messages; the
            // result is then reversed back, so in timedItems each mark sits right after its
            // message.
            timedItems = ArrayList<ChatRepresentable>()
                    .apply {

                        // Starting at the epoch means the first message in the walk always gets a
                        // mark, since its gap from zero exceeds the threshold.
                        var lastTime = Date(0)

                        items.reversed().forEach { event ->

                            when {
                                // Only messages get a mark, but lastTime advances on every event,
                                // so an alert or buzz shortly before a message suppresses it. For
                                // example, with one message at 10:00 and the next at 10:20, the
                                // gap is 1,200,000 ms, above 900,000, so a mark is added; at 10:10
                                // none is.
                                event is ChatEvent.Message -> if (event.date.time - lastTime.time > THRESHOLD) add(TimeMarkEvent(event.date))
                            }

                            add(event)

                            lastTime = event.date
                        }
                    }
                    .reversed()

            notifyDataSetChanged()
        } else if (needUpdateSuggestions) {

            // adapter positions index into timedItems, which also holds the time marks
            timedItems.forEachIndexed { idx, item ->
                when (item) {
                    is ChatEvent.SuggestMonitor -> notifyItemChanged(idx)
                }
            }
        }
    }

    /**
     * Messages split on whether the sender phone matches the profile phone; any other item,
     * including the inserted TimeMarkEvent rows, falls through to TIME_MARK.
     */
    override fun getItemViewType(position: Int) = when (val event = timedItems[position]) {
        is ChatEvent.Message            -> if (isMyself(event)) MY_MESSAGE_HOLDER else CONTACT_MESSAGE_HOLDER
        is ChatEvent.Alert              -> ALERT_HOLDER
        is ChatEvent.Buzz               -> BUZZ_HOLDER
        is ChatEvent.SuggestMonitor     -> SUGGEST_MONITOR_HOLDER
        is ChatEvent.Connection         -> CONNECTION_HOLDER

        else -> TIME_MARK
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {

            MY_MESSAGE_HOLDER -> MyMessageHolder(inflater.inflate(
                    R.layout.chat_my_message_item, parent, false),
                    this)

            CONTACT_MESSAGE_HOLDER -> ContactMessageHolder(inflater.inflate(
                    R.layout.chat_contact_message_item, parent, false))

            ALERT_HOLDER -> AlertHolder(inflater.inflate(
                    R.layout.chat_alert_item, parent, false))

            // Buzz rows reuse the alert layout.
            BUZZ_HOLDER -> BuzzHolder(inflater.inflate(
                    R.layout.chat_alert_item, parent, false))

            SUGGEST_MONITOR_HOLDER -> SuggestMonitorHolder(inflater.inflate(
                    R.layout.chat_suggest_contact_item, parent, false),
                    this)

            CONNECTION_HOLDER -> ConnectionChangeHolder(inflater.inflate(
                    R.layout.chat_connection_change_item, parent, false))

            TIME_MARK -> TimeMarkHolder(inflater.inflate(
                    R.layout.chat_time_mark_event, parent, false))
            else                 -> throw IllegalStateException("Not implemented")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = timedItems[position]

        // The casts rely on getItemViewType having chosen this holder for this item type; a
        // mismatch throws ClassCastException.
        when (holder) {
            is MyMessageHolder              -> holder.bind(item as ChatEvent.Message)
            is ContactMessageHolder         -> holder.bind(item as ChatEvent.Message)
            is AlertHolder                  -> holder.bind(item as ChatEvent.Alert, wearer)
            is BuzzHolder                   -> holder.bind(item as ChatEvent.Buzz)
            is SuggestMonitorHolder         -> holder.bind(item as ChatEvent.SuggestMonitor, monitors)
            is ConnectionChangeHolder       -> holder.bind(item as ChatEvent.Connection)
            is TimeMarkHolder               -> holder.bind(item as TimeMarkEvent)
        }
    }


    private fun isMyself(event: ChatEvent.Message) = event.message.senderPhoneNumber == myPhone

    /**
     * Takes an adapter position; getOrNull and the safe cast turn an out-of-range position or a
     * row that is not a message into a no-op.
     */
    fun onMyMessageClicked(position: Int) {

        (timedItems.getOrNull(position) as? ChatEvent.Message)?.also {
            listener.onMyMessageClicked(it)
        }

    }

    fun onAddContactClicked(position: Int) {

        (timedItems.getOrNull(position) as? ChatEvent.SuggestMonitor)?.also {
            listener.onAddContactClicked(it)
        }
    }

    interface Listener {
        fun onMyMessageClicked(event: ChatEvent.Message)

        fun onAddContactClicked(event: ChatEvent.SuggestMonitor)
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder, which
         * throws for any other id.
         */
        const val MY_MESSAGE_HOLDER = 1
        const val CONTACT_MESSAGE_HOLDER = 2
        const val ALERT_HOLDER = 3
        const val BUZZ_HOLDER = 4
        const val SUGGEST_MONITOR_HOLDER = 5
        const val CONNECTION_HOLDER = 6
        const val TIME_MARK = 7

        /**
         * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900,000.
         */
        const val THRESHOLD = 15 * 60 * 1000L
    }
}
