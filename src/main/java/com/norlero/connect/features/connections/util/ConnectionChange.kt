package com.norlero.connect.features.connections.util

import com.norlero.connect.features.connections.model.Connection

/**
 * One change per connection event. `shown` is mutable, so each instance records on its own whether
 * it has been presented.
 */
sealed class ConnectionChange(
    val connection: Connection
) {
    var shown: Boolean = false

    class Accepted(connection: Connection): ConnectionChange(connection)
    class PendingRegistration(connection: Connection): ConnectionChange(connection)
    class Pending(connection: Connection): ConnectionChange(connection)
    class Declined(connection: Connection): ConnectionChange(connection)
    class Deleted(connection: Connection): ConnectionChange(connection)
}
