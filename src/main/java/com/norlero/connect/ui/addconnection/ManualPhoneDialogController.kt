/*
 * Shows a dialog where the user picks a country and types a number. On OK, it sends the full
 * number with a leading plus to the target AddConnectionController. The CountryCodePicker is
 * linked to the edit field, so it judges the country code and digits together. OK is enabled only
 * while that combined number is valid. An optional default number, held in a field set by the
 * secondary constructor, is pushed into the picker after the watcher is attached. Changing country
 * re-shows the keyboard through showKeyboard after a short delay.
 */
package com.norlero.connect.ui.addconnection

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Controller
import com.norlero.connect.R
import com.norlero.connect.ui.base.DialogController
import com.hbb20.CountryCodePicker

class ManualPhoneDialogController(bundle: Bundle? = null) : DialogController(bundle) {

  private var defaultNumber: String? = null

  constructor(target: Controller, defaultNumber: String? = null) : this() {
    targetController = target
    this.defaultNumber = defaultNumber
  }

  @SuppressLint("InflateParams")
  override fun onCreateDialog(savedViewState: Bundle?): Dialog {
    val dialogView = activity!!.layoutInflater.inflate(R.layout.addconnection_manual_dialog, null)
    val ccp = dialogView.findViewById<CountryCodePicker>(R.id.ccp)
    // Registering the field lets the picker join its country code with the typed digits for
    // isValidFullNumber and getFullNumberWithPlus.
    ccp.registerCarrierNumberEditText(dialogView.findViewById(R.id.ccp_edit))
    // Give the country picker time to close before showing the keyboard again
    ccp.setOnCountryChangeListener { Handler().postDelayed({ showKeyboard() }, 50L) }
    // If the target is not an AddConnectionController, the safe cast makes OK do nothing beyond
    // closing.
    val dialog = MaterialDialog.Builder(activity!!)
      .customView(dialogView, false)
      .positiveText(android.R.string.ok)
      .onPositive { _, _ ->
        val number = ccp.getFullNumberWithPlus()
        (targetController as? AddConnectionController)?.addManualContact(number)

      }
      .negativeText(android.R.string.cancel)
      .build()

    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    val positiveButton = dialog.getActionButton(DialogAction.POSITIVE)
    // OK starts disabled until an edit produces a number the picker accepts.
    positiveButton.isEnabled = false
    dialogView.findViewById<EditText>(R.id.ccp_edit).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Enabling depends on the picker's validation of country code plus digits, not on the raw
        // text alone.
        positiveButton.isEnabled = ccp.isValidFullNumber
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

    })

    if (defaultNumber != null) {
      // This runs after the watcher exists, so any text the picker writes into the field can
      // enable OK.
      ccp.fullNumber = defaultNumber
    }

    return dialog
  }

  /**
   * Does nothing if the view or activity is gone, for example when the dialog closed before the
   * delayed call ran.
   */
  internal fun showKeyboard() {
    view?.findViewById<EditText>(R.id.ccp_edit)?.let {
      val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
      imm?.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
    }
  }
}
