/*
 * A sealed hierarchy of the states of the add-connection flow. Each subclass carries only its own
 * data, such as numbers to pick from or the resulting Contact, so a `when` over it can be
 * exhaustive.
 */
package com.norlero.connect.ui.addconnection

import com.norlero.connect.features.connections.model.Contact

sealed class AddConnectionPhase {
    /**
     * Data-less states are plain classes with identity equality, so test them with `is`.
     */
    class Start : AddConnectionPhase()

    class PickNumber(val phoneNumbers: List<String>) : AddConnectionPhase()

    class ConfirmNumber(val phoneNumber: String) : AddConnectionPhase()

    class AlreadyRegistered(val phoneNumber: String) : AddConnectionPhase()

    class ConfirmName(val name: String?, val phoneNumber: String) : AddConnectionPhase()

    class Registered(val contact: Contact, val pendingRegistration: Boolean) : AddConnectionPhase()

    class NetworkConnectionError : AddConnectionPhase()

    class CantAddYourselfError : AddConnectionPhase()

    class CantSuggestWearerError(val contact: Contact) : AddConnectionPhase()

    class Shared(val contact: Contact) : AddConnectionPhase()
}
