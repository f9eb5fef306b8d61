/*
 * Shows one row per connection with its name and phone number, wrapping the number in the pending
 * string while the connection is PENDING. The row's more button reports its connection to the
 * Listener. setConnections replaces the list and redraws all rows.
 */
package com.norlero.connect.ui.connections

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState
import com.norlero.connect.ui.base.BaseViewHolder
import kotlinx.android.synthetic.main.connections_item.view.*

class ConnectionsAdapter(private val listener: Listener) : RecyclerView.Adapter<ConnectionsAdapter.ConnectionHolder>() {

    // All adapter methods read this list, and only setConnections replaces it.
    private var connections: List<Connection> = emptyList()

    fun setConnections(connections: List<Connection>) {
        this.connections = connections
        notifyDataSetChanged()
    }

    override fun getItemCount() = connections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionHolder {
        val holder = ConnectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.connections_item, parent, false))
        holder.containerView.connection_more.setOnClickListener {
            // The listener is set once per holder and reads the position at click time, because a
            // holder is rebound to other rows; getOrNull ignores a click whose position is -1 (no
            // position) or beyond a list that has just shrunk.
            connections.getOrNull(holder.adapterPosition)?.let { listener.onMoreClicked(it) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ConnectionHolder, position: Int) = holder.bind(connections[position])

    class ConnectionHolder(view: View) : BaseViewHolder(view) {
        fun bind(connection: Connection) {
            containerView.connection_name.text = connection.name
            containerView.connection_phone.text = if (connection.connectionState == ConnectionState.PENDING)
                itemView.context.getString(R.string.connection_pending, connection.phoneNumber) else connection.phoneNumber
        }
    }

    interface Listener {
        fun onMoreClicked(connection: Connection)
    }
}
