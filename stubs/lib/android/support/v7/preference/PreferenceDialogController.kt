// Stand-in for the Conductor versions of preference-v7's PreferenceDialogFragmentCompat family
// (PreferenceDialogController, EditText-, List- and MultiSelectListPreferenceDialogController), which
// no registry serves: dialogs that edit the target's DialogPreference and store the chosen value.
package android.support.v7.preference

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.preference.internal.AbstractMultiSelectListPreference
import android.widget.EditText
import com.norlero.connect.ui.base.DialogController

/**
 * Dialogs that edit a DialogPreference, found through the target controller by the key in their
 * args. The base builds an AlertDialog from the preference's title, icon, message and button
 * texts, and each subclass adds its text field or choice list in onPrepareDialogBuilder. An OK
 * click, or picking a single-choice entry, runs onPositiveResult, which stores the value only if
 * the preference's change listener accepts it.
 */
abstract class PreferenceDialogController(args: Bundle? = null) : DialogController(args), DialogInterface.OnClickListener {

    /** Looked up on each use through the target, which must implement DialogPreference.TargetFragment. */
    protected val preference: DialogPreference
        get() = (targetController as DialogPreference.TargetFragment).findPreference(args.getString(ARG_KEY)) as DialogPreference

    override fun onCreateDialog(savedViewState: Bundle?): Dialog {
        val preference = preference
        val builder = AlertDialog.Builder(activity!!)
                .setTitle(preference.dialogTitle ?: preference.title)
                .setIcon(preference.dialogIcon)
                .setMessage(preference.dialogMessage)
                .setPositiveButton(preference.positiveButtonText ?: activity!!.getString(android.R.string.ok), this)
                .setNegativeButton(preference.negativeButtonText ?: activity!!.getString(android.R.string.cancel), this)
        onPrepareDialogBuilder(builder)
        return builder.create()
    }

    protected open fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {}

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) onPositiveResult()
    }

    protected abstract fun onPositiveResult()

    companion object {
        const val ARG_KEY = "key"

        fun keyArgs(key: String) = Bundle().apply { putString(ARG_KEY, key) }
    }
}

class EditTextPreferenceDialogController(args: Bundle? = null) : PreferenceDialogController(args) {
    private var editText: EditText? = null

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        editText = EditText(activity).apply { setText((preference as EditTextPreference).text) }
        builder.setView(editText)
    }

    override fun onPositiveResult() {
        val preference = preference as EditTextPreference
        val value = editText?.text.toString()
        if (preference.callChangeListener(value)) preference.text = value
    }

    companion object {
        fun newInstance(key: String) = EditTextPreferenceDialogController(keyArgs(key))
    }
}

class ListPreferenceDialogController(args: Bundle? = null) : PreferenceDialogController(args) {
    private var clickedIndex = -1

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        val preference = preference as ListPreference
        clickedIndex = preference.findIndexOfValue(preference.value)
        // Picking an entry stores it and closes the dialog, so no OK button.
        builder.setMessage(null).setPositiveButton(null, null)
                .setSingleChoiceItems(preference.entries, clickedIndex) { dialog, which ->
                    clickedIndex = which
                    onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    dialog.dismiss()
                }
    }

    override fun onPositiveResult() {
        val preference = preference as ListPreference
        if (clickedIndex < 0) return
        val value = preference.entryValues[clickedIndex].toString()
        if (preference.callChangeListener(value)) preference.value = value
    }

    companion object {
        fun newInstance(key: String) = ListPreferenceDialogController(keyArgs(key))
    }
}

class MultiSelectListPreferenceDialogController(args: Bundle? = null) : PreferenceDialogController(args) {
    private val values = mutableSetOf<String>()

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        val preference = preference as AbstractMultiSelectListPreference
        val entryValues = preference.entryValues.map { it.toString() }
        values.clear()
        values.addAll(preference.values)
        builder.setMessage(null).setMultiChoiceItems(preference.entries, entryValues.map { it in values }.toBooleanArray()) { _, which, checked ->
            if (checked) values.add(entryValues[which]) else values.remove(entryValues[which])
        }
    }

    override fun onPositiveResult() {
        val preference = preference as AbstractMultiSelectListPreference
        if (preference.callChangeListener(values)) preference.values = values.toSet()
    }

    companion object {
        fun newInstance(key: String) = MultiSelectListPreferenceDialogController(keyArgs(key))
    }
}
