/*
 * Drives a screen for adding a contact as a connection, or for sharing one with a wearer, by
 * binding a contact list, a search field and two buttons to a presenter. The chosen action type is
 * written into the controller's arguments bundle and decoded into an AddConnectionType when the
 * presenter is first used, so the controller can be rebuilt from its bundle alone. User input goes
 * into presenter methods, and the presenter's state relay comes back through separate
 * subscriptions that render the list, the selection, the loading indicator and a dialog for each
 * phase. Device contacts are requested from the presenter only once the read-contacts permission
 * is held or granted; otherwise a rationale dialog is shown.
 */
package com.norlero.connect.ui.addconnection

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.common.util.hasPermission
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.connections.model.Contact
import com.norlero.connect.features.connections.model.LocalContact
import com.norlero.connect.ui.base.BaseController
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.addconnection_controller.view.*

class AddConnectionController(bundle: Bundle? = null) : BaseController(bundle), AddConnectionAdapter.Listener {

    // Encodes the action type as an int that the presenter below decodes: 0 for AddContact, and 1
    // for ShareContact plus the wearer id as a long extra. For example, ShareContact with wearerId
    // 42 stores type 1 and extra 42.
    constructor(actionType: AddConnectionType) : this(Bundle().apply {
        when (actionType) {
            AddConnectionType.AddContact -> {
                putInt(ACTION_TYPE_KEY, 0)
            }
            is AddConnectionType.ShareContact -> {
                putInt(ACTION_TYPE_KEY, 1)
                putLong(ACTION_EXTRA_KEY, actionType.wearerId)
            }
        }
    })

    // Built lazily on first access from the arguments, so it reads what the secondary constructor
    // wrote. Bundle.getInt returns 0 for a missing key, so a bundle with no type becomes
    // AddContact, and any value other than 0 or 1 throws.
    private val presenter: AddConnectionPresenter by lazy {
        AddConnectionPresenter(
                when (args.getInt(ACTION_TYPE_KEY)) {
                    0 -> AddConnectionType.AddContact
                    1 -> AddConnectionType.ShareContact(args.getLong(ACTION_EXTRA_KEY))
                    else -> throw IllegalStateException("Unknown action type")
                }
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?
    ): View = inflater.inflate(R.layout.addconnection_controller, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val adapter = AddConnectionAdapter(this)
        containerView.addconnection_recycler.layoutManager = LinearLayoutManager(view.context)
        containerView.addconnection_recycler.adapter = adapter
        // The adapter is kept in a field so the render methods can reach it and so onDestroyView
        // can drop it.
        this.adapter = adapter

        // The !! assumes an activity is attached when the view is created. This call either loads
        // contacts at once or starts the permission flow.
        requestContactsPermissionIfNeeded(activity!!)

        // Opens the manual phone dialog with no number, with this controller passed in as its
        // owner.
        containerView.addconnection_not_listed_button.clicks().subscribeWithView {
            val dialog = ManualPhoneDialogController(this)
            dialog.showDialog(router)
        }

        // Done adds the selected contact when the presenter state has one. With nothing selected,
        // it just closes the screen.
        containerView.addconnection_done_button.clicks().subscribeWithView {
            if (presenter.state.selectedContact != null) {
                presenter.addSelectedContact()
            } else {
                router.popCurrentController()
            }
        }

        // RxTextView emits the current text on subscribe and then on every change, so the list is
        // filtered once at start and again on each keystroke.
        RxTextView.textChanges(containerView.addconnection_search_edit_field).subscribeWithView {
            presenter.filterContacts(it.toString())
        }

        RxTextView.editorActionEvents(containerView.addconnection_search_edit_field).subscribeWithView {
            // Only the search action hides the keyboard. If the service is not an
            // InputMethodManager, as? yields null and the ?. skips the call.
            if (it.actionId() == EditorInfo.IME_ACTION_SEARCH) {
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        // distinctUntilChanged stops the list from being re-rendered when other state fields
        // change but the filtered list is equal.
        presenter.stateRelay.map { it.filteredContacts }.distinctUntilChanged().subscribeWithView {
            renderContacts(it)
        }

        // Compares states by selectedContact alone, so the selection is re-rendered only when it
        // changes, while the whole state is still passed in.
        presenter.stateRelay
                .distinctUntilChanged(Function<AddConnectionViewState, LocalContact?> { it.selectedContact }).subscribeWithView {
            renderSelectedContact(it.selectedContact)
        }

        // Has no distinct filter, so every state emission re-applies the visibility.
        presenter.stateRelay.map { it.isLoading }.subscribeWithView {
            renderIsLoading(it)
        }

        // A phase is handled only when it differs from the previous one, so repeated emissions of
        // the same phase do not stack dialogs. Shared has no branch in the when and is only used
        // to close the screen.
        presenter.stateRelay.map { it.phase }
                .distinctUntilChanged().subscribeWithView { phase ->
            when (phase) {
                is AddConnectionPhase.PickNumber -> pickPhoneNumber(phase.phoneNumbers)
                is AddConnectionPhase.ConfirmNumber -> confirmPhoneNumber(phase.phoneNumber)
                is AddConnectionPhase.ConfirmName -> confirmName(phase.name, phase.phoneNumber)
                is AddConnectionPhase.AlreadyRegistered -> renderContactAlreadyExists()
                is AddConnectionPhase.Registered -> renderContactRegistered(phase.contact,
                        phase.pendingRegistration)
                is AddConnectionPhase.NetworkConnectionError -> renderNetworkConnectionError()
                is AddConnectionPhase.CantAddYourselfError -> renderCantAddYourself()
                is AddConnectionPhase.CantSuggestWearerError -> renderCantSuggestWearer(phase.contact)
            }
            // The screen closes once the server has answered the add or the share.
            if (phase is AddConnectionPhase.Registered || phase is AddConnectionPhase.AlreadyRegistered || phase is AddConnectionPhase.Shared) router.popController(this)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Logged on every attach, which can happen more than once for one controller instance.
        Analytics.logEvent(Event.Screens.connectionAdd)
    }

    private fun renderNetworkConnectionError() {
        // The error dialogs are shown only while an activity is available. With none, the message
        // is dropped.
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(R.string.something_went_wrong)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    private fun renderCantAddYourself() {
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(R.string.add_connection_cant_add_yourself)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    private fun renderCantSuggestWearer(contact: Contact) {
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(it.getString(R.string.share_connection_cant_suggest_wearer,
                            contact.name))
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    private fun renderContactRegistered(contact: Contact, pendingRegistration: Boolean) {
        activity?.let {
            // Posted one second later on a Handler for the current thread, using the captured
            // activity, so the dialog can appear after the phase observer has already popped this
            // screen. pendingRegistration picks the message saying the contact is not using the
            // app yet.
            Handler().postDelayed({
                val message = if (pendingRegistration) {
                    it.getString(R.string.contact_not_using_connect, contact.name)
                } else {
                    it.getString(R.string.contact_added_to_connections, contact.name)
                }
                MaterialDialog.Builder(it)
                        .content(message)
                        .positiveText(android.R.string.ok)
                        .show()
            }, 1000)
        }
    }

    private fun confirmName(name: String?, phoneNumber: String) {
        // Opens the name dialog prefilled with the name, which may be null, for the given number.
        val dialog = ManualNameDialogController(this@AddConnectionController, phoneNumber, name)
        dialog.showDialog(router)
    }

    private fun confirmPhoneNumber(phoneNumber: String) {
        // Reopens the manual phone dialog with the number filled in so the user can confirm it.
        val dialog = ManualPhoneDialogController(this@AddConnectionController, phoneNumber)
        dialog.showDialog(router)
    }

    private fun pickPhoneNumber(phoneNumbers: List<String>) {
        activity?.let {
            // A single-choice list with no preselection (-1). which is the tapped index into
            // phoneNumbers, and returning true lets the selection stand.
            MaterialDialog.Builder(it)
                    .title(R.string.addconnection_pick_phone_number_title)
                    .items(phoneNumbers)
                    .itemsCallbackSingleChoice(-1) { _, _, which, _ ->
                        val phoneNumber = phoneNumbers[which]
                        presenter.pickPhoneNumber(phoneNumber)
                        true
                    }
                    .show()
        }
    }

    override fun onDestroyView(view: View) {
        // Cleared before the view goes away, so render calls arriving later hit a null adapter and
        // do nothing.
        adapter = null
        super.onDestroyView(view)
    }

    // Null whenever there is no view, which is why every render path reaches it through ?.
    private var adapter: AddConnectionAdapter? = null

    private fun renderContacts(contacts: List<LocalContact>) {
        adapter?.updateContacts(contacts)
    }

    private fun renderIsLoading(isLoading: Boolean) {
        // The ?. skips the update when the progress view is not found.
        containerView.addconnection_progress?.visibility = if (isLoading) {
            View.VISIBLE
        } else
            View.GONE
    }

    private fun renderSelectedContact(selectedContact: LocalContact?) {
        adapter?.setSelectedContact(selectedContact)
    }

    private fun renderContactAlreadyExists() {
        activity?.let {
            // Uses the same one-second delayed post as the registered message, so it can also
            // outlive the popped screen.
            Handler().postDelayed({
                MaterialDialog.Builder(it)
                        .title(R.string.add_conection_already_registered_error)
                        .positiveText(android.R.string.ok)
                        .show()
            }, 1000)
        }
    }

    // Has three outcomes. If the permission is held, contacts load at once. If the system says a
    // rationale should be shown, the rationale dialog comes first. Otherwise the permission is
    // requested with PERMISSION_CODE.
    private fun requestContactsPermissionIfNeeded(context: Activity) {
        if (!context.hasPermission(CONTACTS_PERMISSION)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, CONTACTS_PERMISSION)) {
                showContactsPermissionRationale(context)
            } else {
                requestPermissions(arrayOf(CONTACTS_PERMISSION), PERMISSION_CODE)
            }
        } else {
            requestDeviceContacts()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
        // Only PERMISSION_CODE is handled. An empty result array, as when the request is
        // interrupted, counts as a denial and shows the rationale again.
        when (requestCode) {
            PERMISSION_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestDeviceContacts()
                } else {
                    activity?.let {
                        showContactsPermissionRationale(it)
                    }
                }
            }
        }
    }

    private fun showContactsPermissionRationale(context: Activity) {
        // Cannot be dismissed by tapping outside. OK requests the permission again, and Cancel
        // tells the presenter that contacts are unavailable.
        MaterialDialog.Builder(context)
                .title(R.string.contact_permission_title)
                .content(R.string.contact_permission_body)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .canceledOnTouchOutside(false)
                .onPositive { _, _ ->
                    requestPermissions(arrayOf(CONTACTS_PERMISSION), PERMISSION_CODE)
                }
                .onNegative { _, _ ->
                    onNoContactsPermission()
                }
                .show()
    }

    private fun requestDeviceContacts() {
        presenter.requestDeviceContacts()
    }

    private fun onNoContactsPermission() {
        presenter.setNoContactsPermission()
    }

    override fun onContactClicked(contact: LocalContact) {
        // Tapping a row only sets the selection; the contact is added when Done is pressed.
        presenter.setSelectedContact(contact)
    }

    fun addManualContact(phoneNumber: String) {
        // Takes a manually typed number; the presenter decides which phase follows.
        presenter.confirmPhoneNumber(phoneNumber)
    }

    // Called back from ManualNameDialogController. It hands the name to the presenter.
    fun addManualContact(phoneNumber: String, name: String) {
        presenter.confirmName(name)
    }

    // Holds the argument keys and the permission request code; onRequestPermissionsResult matches
    // PERMISSION_CODE to know the result is its own.
    private companion object {
        const val ACTION_TYPE_KEY = "action_type_key"
        const val ACTION_EXTRA_KEY = "action_extra_key"

        const val CONTACTS_PERMISSION = Manifest.permission.READ_CONTACTS
        const val PERMISSION_CODE = 200
    }
}
