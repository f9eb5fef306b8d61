/*
 * The subclass builds the dialog in onCreateView. It is shown on attach, hidden on detach and
 * dismissed with the view, so it follows the controller's lifecycle. dismissed makes dismiss pop
 * only once, whether the dialog's dismiss listener or a direct call comes first; showDialog clears
 * it so the instance can be pushed again.
 */
package com.norlero.connect.ui.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler

/**
 * A controller shown as a Dialog over the current screen. Its own view is an empty placeholder, so
 * the screen below stays in place; closing the dialog pops the controller and popping it closes
 * the dialog.
 */
abstract class DialogController(bundle: Bundle? = null) : RestoreViewOnCreateController(bundle) {

    var dialog: Dialog? = null
        private set
    private var dismissed = false

    protected abstract fun onCreateDialog(savedViewState: Bundle?): Dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        dialog = onCreateDialog(savedViewState).apply {
            // activity!! requires the controller to have an activity when its view is created.
            setOwnerActivity(activity!!)
            setOnDismissListener { this@DialogController.dismiss() }
        }
        return View(inflater.context)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        dialog?.show()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // hide keeps the dialog, so onAttach can show the same one again.
        dialog?.hide()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The listener is removed first, so this teardown dismissal does not call dismiss and pop
        // the controller a second time.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }

    fun showDialog(router: Router, tag: String? = null) {
        dismissed = false
        router.pushController(RouterTransaction.with(this)
                .pushChangeHandler(SimpleSwapChangeHandler(false))
                .popChangeHandler(SimpleSwapChangeHandler(false))
                .tag(tag))
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        router.popController(this)
    }
}
