/*
 * Error events for add, accept, decline, remove and generic failures, each carrying a mutable
 * shown flag.
 */
package com.norlero.connect.features.connections.util

sealed class ConnectionChangeError {
    var shown: Boolean = false

    class AddError: ConnectionChangeError()
    class AcceptError: ConnectionChangeError()
    class DeclineError: ConnectionChangeError()
    class RemoveError: ConnectionChangeError()
    class GenericError: ConnectionChangeError()
}
