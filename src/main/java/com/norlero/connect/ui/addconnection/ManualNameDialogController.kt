/*
 * Shows a dialog that asks for a name for a phone number entered by hand. On OK, it passes the
 * number and the name to the target AddConnectionController. The number travels in the args
 * bundle, while the optional default name is a plain field set by the secondary constructor. OK
 * stays disabled until the name field holds non-blank text. The keyboard is requested on creation
 * and hidden again when the view is destroyed.
 */
package com.norlero.connect.ui.addconnection

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Controller
import com.norlero.connect.R
import com.norlero.connect.ui.base.DialogController

class ManualNameDialogController(bundle: Bundle? = null) : DialogController(bundle) {

  private var defaultName: String? = null

  /**
   * The number goes into args so onCreateDialog can read it back with args.getString(PHONE_KEY).
   */
  constructor(target: Controller, phoneNumber: String, defaultName: String? = null) : this(Bundle().apply {
    putString(PHONE_KEY, phoneNumber)
  }) {
    targetController = target
    this.defaultName = defaultName
  }

  @SuppressLint("InflateParams")
  override fun onCreateDialog(savedViewState: Bundle?): Dialog {
    val dialogView = activity!!.layoutInflater.inflate(R.layout.addconnection_manual_name_dialog, null)
    val nameEditText = dialogView.findViewById<EditText>(R.id.manual_name_edit)
    val phoneNumber = args.getString(PHONE_KEY)

    nameEditText.setHint(R.string.e_g_mum)

    // If the target is not an AddConnectionController, the safe cast makes OK close the dialog
    // without adding anything.
    val dialog = MaterialDialog.Builder(activity!!)
      .customView(dialogView, false)
      .positiveText(android.R.string.ok)
      .negativeText(android.R.string.cancel)
      .onPositive { _, _ ->
        (targetController as? AddConnectionController)?.addManualContact(phoneNumber, nameEditText.text.toString())
      }.build()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

    val positiveButton = dialog.getActionButton(DialogAction.POSITIVE)
    // OK starts disabled, so an empty name can't be confirmed before any typing.
    positiveButton.isEnabled = false
    nameEditText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Whitespace counts as empty: "  " keeps OK disabled, while "Mum" enables it.
        positiveButton.isEnabled = nameEditText.text.isNotBlank()
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

    })

    // The default is set after the watcher is attached, so afterTextChanged fires and a non-blank
    // default enables OK at once.
    if (defaultName != null) {
      nameEditText.setText(defaultName)
    }

    return dialog
  }

  override fun onDestroyView(view: View) {
    // This hides the keyboard that onCreateDialog asked to show.
    dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    super.onDestroyView(view)
  }

  private companion object {
    const val PHONE_KEY = "phone"
  }
}
