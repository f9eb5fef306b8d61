/*
 * Shows a dialog for testing how sensitive the paired band is to falls, while the repository's
 * sendAlerts flag is switched off. From the paired-band stream the dialog follows the current
 * band's alert stream. Each alert sets the dialog text to "Fall detected", and five seconds later
 * the prompt comes back. The subscription is made in onCreateDialog and disposed in onDestroyView.
 */
package com.norlero.connect.ui.help

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.norlero.connect.common.util.Optional
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.ui.base.DialogController
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.concurrent.TimeUnit

class TestSensitivityController : DialogController(), KoinComponent {
    private val bandManager : BandManager by inject()
    private val alertRepository : AlertRepository by inject()

    private var disposable : Disposable? = null
    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        // This runs for both the enter and the exit change: entering sets sendAlerts false and
        // leaving sets it back to true.
        alertRepository.sendAlerts = !changeType.isEnter
    }

    override fun onCreateDialog(savedViewState: Bundle?) : Dialog {
        val dialog = MaterialDialog.Builder(activity!!)
            .content("Please shake your band to test sensitivity...")
            .positiveText(android.R.string.ok)
            .build()
        // The first switchMap drops the old band's alerts when the paired band changes, and None
        // gives an empty stream. The second switchMap cancels a pending five-second reset when a
        // new alert arrives, so the prompt returns five seconds after the latest alert.
        disposable = bandManager.pairedBandFlowable
            .switchMap { optional ->
                when (optional) {
                    is Optional.None -> Flowable.empty()
                    is Optional.Some -> optional.value.alertFlowable
                }
            }
            .switchMap { pair ->
                Flowable.just(pair.first)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { dialog.contentView?.text = "Fall detected" }
                    .delay(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .doOnNext { dialog.contentView?.text = "Please shake your band to test sensitivity..." }

            }
            .subscribe()

        return dialog
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Disposing stops further writes to the dialog's text once its view is gone, and clearing
        // the field leaves room for the next subscription.
        disposable?.dispose()
        disposable = null
    }
}
