/*
 * Sealed set of errors, one per alert action: send, clear, cancel.
 */
package com.norlero.connect.ui.home

sealed class WearerViewError : Error() {
    class SendAlert : WearerViewError()
    class ClearAlert : WearerViewError()
    class CancelAlert : WearerViewError()
}
