/*
 * Drives a multi-step add-connection flow. Device contacts are loaded and filtered, and one is
 * selected. A phone number is then picked or confirmed and checked with the server. Finally a name
 * is confirmed before the contact is added or shared, depending on actionType. Each step replaces
 * the immutable state with a modified copy, and the state setter pushes it to stateRelay, so
 * observers see every change. contactToRegister carries the checked number and registration flag
 * from confirmPhoneNumber into confirmName and addContact.
 */
package com.norlero.connect.ui.addconnection

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.exception.CantAddYourselfException
import com.norlero.connect.features.connections.exception.CantSuggestWearerException
import com.norlero.connect.features.connections.exception.ConnectionAlreadyExistsException
import com.norlero.connect.features.connections.model.Contact
import com.norlero.connect.features.connections.model.LocalContact
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AddConnectionPresenter(private val actionType: AddConnectionType) : KoinComponent {

    private val repository by inject<ConnectionRepository>()
    /**
     * The private setter is the single route for state changes, and every assignment also emits
     * the new value on stateRelay.
     */
    var state = AddConnectionViewState()
        private set(value) {
            field = value
            stateRelay.offer(value)
        }

    /**
     * Seeded with the initial state, the BehaviorProcessor replays the latest state to each new
     * subscriber.
     */
    val stateRelay = BehaviorProcessor.createDefault(state)

    /**
     * Set only when the registration lookup succeeds; confirmName does nothing while it is null.
     */
    private var contactToRegister: LocalContact? = null

    fun requestDeviceContacts() {
        state = state.copy(isLoading = true)

        // Both allContacts and filteredContacts receive the full list, matching an empty filter
        // query.
        repository.getDeviceContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { deviceContacts ->
                    state = state.copy(allContacts = deviceContacts, filteredContacts = deviceContacts, isLoading = false)
                }
    }

    fun setNoContactsPermission() {
        state = state.copy(isLoading = false)
    }

    fun setSelectedContact(contact: LocalContact) {
        // Selecting the already selected contact clears the selection
        val contactToSelect = if (state.selectedContact != null && state.selectedContact == contact) null else contact
        state = state.copy(selectedContact = contactToSelect)
    }

    fun addSelectedContact() {
        val contact = state.selectedContact
        contact?.let {
            state = when {
                // A single number skips the picking step and goes straight to confirmation; zero
                // or several numbers lead to PickNumber with the whole list.
                contact.phoneNumbers.size == 1 -> state.copy(phase = AddConnectionPhase.ConfirmNumber(contact.phoneNumbers.first()))
                else -> state.copy(phase = AddConnectionPhase.PickNumber(contact.phoneNumbers))
            }
        }
    }

    fun pickPhoneNumber(phoneNumber: String) {
        state = state.copy(phase = AddConnectionPhase.ConfirmNumber(phoneNumber))
    }

    fun confirmPhoneNumber(phoneNumber: String) {
        // The first argument is true only when the current profile is not a wearer profile.
        val request = Harrier.isAccountRegistered(!Persistency.isWearerProfile, phoneNumber)
        request.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val fetchedName = state.selectedContact?.name ?: response.result.name
                    val isRegistered = response.result.isRegistered
                    contactToRegister = LocalContact(fetchedName ?: "", listOf(), phoneNumber, isRegistered)
                    state = state.copy(phase = AddConnectionPhase.ConfirmName(fetchedName, phoneNumber))
                }, {
                    state = state.copy(phase = AddConnectionPhase.NetworkConnectionError())
                })
    }

    /**
     * Uses the name passed in rather than the stored one, and is a no-op unless contactToRegister
     * exists with a selected number.
     */
    fun confirmName(name: String) {
        val contact = contactToRegister
        contact?.let {
            val phoneNumber = contact.selectedPhoneNumber
            phoneNumber?.let {
                val connection = Contact(name, phoneNumber)
                when (actionType) {
                    AddConnectionType.AddContact -> addContact(connection)
                    is AddConnectionType.ShareContact -> shareContact(connection, actionType.wearerId)
                }
            }
        }
    }

    fun filterContacts(text: String) {
        // Case-insensitive substring match, always run against allContacts so each query starts
        // from the full list; for example "an" matches both "Anna" and "Dan".
        state = if (text.isEmpty()) state.copy(filteredContacts = state.allContacts) else state.copy(filteredContacts = state.allContacts.filter { it.name.contains(text, true) })
    }

    private fun addContact(contact: Contact) {
        // doOnError maps the error to a phase, then onErrorComplete turns it into completion, so
        // the empty subscribe never receives an error.
        repository.addConnection(contact)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { error ->
                    contactToRegister = null
                    // contactToRegister is cleared first, so confirmName cannot resend until a new
                    // number lookup succeeds.
                    state = when (error) {
                        is ConnectionAlreadyExistsException -> state.copy(phase = AddConnectionPhase.AlreadyRegistered(contact.phone))
                        is CantAddYourselfException -> state.copy(phase = AddConnectionPhase.CantAddYourselfError())
                        else -> state.copy(phase = AddConnectionPhase.NetworkConnectionError())
                    }
                }
                .doOnComplete {
                    // Read before contactToRegister is cleared; needsInstall is true only when the
                    // lookup reported the number as not registered.
                    val needsInstall = contactToRegister?.let { !it.isRegistered } ?: false
                    state = state.copy(phase = AddConnectionPhase.Registered(contact, needsInstall))
                    contactToRegister = null
                }
                .onErrorComplete().subscribe()
    }

    /**
     * Unlike addContact, this leaves contactToRegister set on both success and failure.
     */
    private fun shareContact(contact: Contact, wearerId: Long) {
        repository.shareConnection(contact, wearerId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { error ->
                    state = when (error) {
                        is CantSuggestWearerException -> state.copy(phase = AddConnectionPhase.CantSuggestWearerError(contact))
                        is CantAddYourselfException -> state.copy(phase = AddConnectionPhase.CantAddYourselfError())
                        else -> state.copy(phase = AddConnectionPhase.NetworkConnectionError())
                    }
                }
                .doOnComplete { state = state.copy(phase = AddConnectionPhase.Shared(contact)) }
                .onErrorComplete().subscribe()
    }
}
