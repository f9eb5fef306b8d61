/*
 * Runs the band-scanning step of onboarding. It asks for fine-location permission, starts a scan
 * through ScanPresenter and draws each ScanViewState from its stateRelay. Four subscriptions share
 * that stream: step changes open or close a single-band confirmation dialog or a listing
 * controller, result updates refresh the listing, a selected but unpaired band shows "pairing",
 * and a paired band enables Next. The children call back through targetController into selectBand
 * or onListingManuallyClosed. The Bluetooth state listener is registered when the view is created
 * and the activity starts, and removed when the activity stops and the view is destroyed.
 */
package com.norlero.connect.ui.onboarding

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.hasPermission
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.ui.base.DialogController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.scan.BLEAwareController
import com.norlero.connect.ui.scan.ScanPresenter
import com.norlero.connect.ui.scan.ScanStep
import com.norlero.connect.ui.scan.ScanViewState
import com.norlero.connect.util.setGone
import com.norlero.connect.util.setVisible
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import kotlinx.android.synthetic.main.onboarding_scan.view.*

class OnboardingScanController : OnboardingController(), BLEAwareController {
    // These tags let the router find each child, so the child is pushed at most once and can be
    // popped when the step moves on.
    companion object {
        const val LISTING_CONTROLLER = "BandListingController"
        const val SINGLE_CONTROLLER = "BandSingleController"
    }

    // The presenter belongs to the controller, not the view: it is destroyed only in onDestroy, so
    // scan state outlives view recreation.
    internal val presenter: ScanPresenter by lazy { ScanPresenter() }

    init {
        // RETAIN_DETACH keeps the view, and so the subscriptions made in onViewCreated, when the
        // controller is detached.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH)
    }

    override fun onChangeStarted(handler: ControllerChangeHandler, type: ControllerChangeType) {
        super.onChangeStarted(handler, type)
        // Only a forward push into this screen sets the repairing flag. Pops back to it and exits
        // leave the flag unchanged.
        if (type.isEnter && type.isPush) {
            Persistency.setNeedsRepairing(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View =
            inflater.inflate(R.layout.onboarding_scan, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Next stays disabled until renderPaired enables it.
        containerView.scan_btn_next.isEnabled = false

        // On failure the presenter is not reset, so the user can tap Next again after the dialog.
        containerView.scan_btn_next.clicks().subscribeWithView {
            presenter.registerWearer().subscribe({
                presenter.reset()
                showNextScreen()
            }, {
                showCouldntRegisterBand()
            })
        }

        containerView.onboard_scan_toolbar.setNavigationOnClickListener { router.handleBack() }

        // With at most one controller on the back stack there is nothing to return to, so the back
        // icon is removed.
        if (router.backstackSize <= 1) {
            containerView.onboard_scan_toolbar.navigationIcon = null
        }

        registerBluetoothStateListener()
        // The Bluetooth-off prompt is shown only for the wearer profile.
        if (Persistency.isWearerProfile && !presenter.isBluetoothEnabled())
            showBluetoothOffDialog()

        // This is keyed on step, so renderCurrentStep runs once per transition. New bands within
        // showResults do not re-run it; the next subscription handles those.
        presenter.stateRelay.distinctUntilChanged<ScanStep> { it.step }.observeOn(AndroidSchedulers.mainThread()).subscribeWithView { state ->
            renderCurrentStep(state)
        }

        presenter.stateRelay.filter { it.step == ScanStep.showResults }.observeOn(mainThread()).subscribeWithView {
            renderFoundBands(it)
        }

        // This fires on every emission while a band is selected but not yet paired.
        presenter.stateRelay.filter { it.pairedBand == null && it.selectedBand != null }.observeOn(mainThread()).subscribeWithView {
            renderPairing(it)
        }

        presenter.stateRelay.filter { it.pairedBand != null }.observeOn(mainThread()).subscribeWithView {
            renderPaired(it)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Once a band is selected, reattaching skips the permission check and does not start
        // another scan.
        if (presenter.state.selectedBand == null) requestsLocationPermissionsIfNeeded(view)

        // When repairing is needed, the indicator is reset to the first of two pages.
        if (Persistency.needsRepairing()) {
            containerView.onboard_pager_indicator.setCurrentPage(0, false)
            containerView.onboard_pager_indicator.setPageCount(2)
        }
        Analytics.logEvent(Event.Screens.onboardingScanning)
    }

    override fun onDestroyView(view: View) {
        unregisterBluetoothStateListener()
        super.onDestroyView(view)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        registerBluetoothStateListener()
    }

    override fun onActivityStopped(activity: Activity) {
        unregisterBluetoothStateListener()
        super.onActivityStopped(activity)
    }

    private fun requestsLocationPermissionsIfNeeded(view: View) {
        if (!view.context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            // Request code 200 is matched in onRequestPermissionsResult. If the permission is
            // already held, the scan starts at once.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 200)
        else
            presenter.startScan()
    }

    internal fun showCouldntRegisterBand() {
        activity?.apply {
            MaterialDialog.Builder(this)
                .content(R.string.could_not_register_wearer)
                .positiveText(android.R.string.ok)
                .show()

        }
    }

    private fun renderCurrentStep(state: ScanViewState) {
        if (state.step == ScanStep.showResults) {
            val bands = state.readyBands
            // Exactly one ready band opens the confirmation dialog. Zero or several bands push the
            // listing controller instead.
            if (bands.size == 1) {
                val controller = router.getControllerWithTag(SINGLE_CONTROLLER) as? SingleBandDialog
                if (controller == null) {
                    val dialog = SingleBandDialog(bands.first())
                    dialog.targetController = this
                    dialog.showDialog(router, SINGLE_CONTROLLER)
                }
            } else {
                val controller = router.getControllerWithTag(LISTING_CONTROLLER) as? OnboardingScanListingController
                if (controller == null) {
                    router.pushController(OnboardingScanListingController().apply {
                        targetController = this@OnboardingScanController
                    }.withHorizontalTransaction().tag(LISTING_CONTROLLER))
                }
            }
        } else {
            // On pairingError the title and progress bar are left as they are, and the timeout
            // dialog is shown over them.
            if (state.step != ScanStep.pairingError) {
                containerView.scan_title.setText(R.string.scanning)
                containerView.scan_progress_bar.setVisible()
                containerView.scan_band_ubin.text = ""
            }

            (router.getControllerWithTag(LISTING_CONTROLLER) as? OnboardingScanListingController)?.apply {
                // Any step other than showResults removes the listing if it is on the stack.
                router.popController(this)
            }
            // If we are past scanning we remove any single controller that may be presented.
            (router.getControllerWithTag(SINGLE_CONTROLLER) as? SingleBandDialog)?.apply {
                router.popController(this)
            }

            if (state.step == ScanStep.pairingError) {
                // Dismissing the timeout dialog, by OK or otherwise, starts a new scan.
                activity!!.let { context ->
                    MaterialDialog.Builder(context)
                        .title(R.string.scan_pairing_timeout_title)
                        .content(R.string.scan_pairing_timeout_body)
                        .positiveText(android.R.string.ok)
                        .dismissListener {
                            presenter.startScan()
                        }
                        .show()
                }
            }
        }
    }

    private fun renderFoundBands(state: ScanViewState) {
        // Only results with several bands reach the listing. The single-band dialog keeps the band
        // it was created with.
        if (state.readyBands.size > 1) {
            (router.getControllerWithTag(LISTING_CONTROLLER) as? OnboardingScanListingController)?.apply {
                render(state)
            }
        }
    }

    private fun renderPairing(state: ScanViewState) {
        containerView.scan_title.setText(containerView.scan_title.context.getString(R.string.pairing))
        containerView.scan_progress_bar.setGone()
    }

    private fun renderPaired(state: ScanViewState) {
        containerView.scan_title.setText(containerView.scan_title.context.getString(R.string.paired))
        containerView.scan_btn_next.isEnabled = true
        // The band label is cleared when the paired band has no friendly name.
        containerView.scan_band_ubin.text = state.pairedBand?.friendlyName ?: ""
    }

    // Called by the listing when the user closes it. Stopping before starting begins a fresh scan.
    fun onListingManuallyClosed() {
        presenter.stopScan()
        presenter.startScan()
    }

    fun selectBand(band: BandDevice) {
        presenter.selectBand(band)
    }

    class SingleBandDialog(bundle: Bundle? = null) : DialogController(bundle) {
        /**
         * Only the secondary constructor sets this field, and it is not written to the bundle. A
         * dialog rebuilt through the bundle constructor therefore has no band.
         */
        private var band: BandDevice? = null

        constructor(bandDevice: BandDevice) : this() {
            band = bandDevice
        }

        /**
         * The target is cast again on each access and gives null when it is not an
         * OnboardingScanController.
         */
        private val scanController: OnboardingScanController? get() = targetController as? OnboardingScanController

        override fun onCreateDialog(savedViewState: Bundle?): Dialog {
            // "Yes" hands the band to the parent's selectBand, and the negative button restarts
            // the scan.
            return if (band != null) {
                val content = resources?.getString(R.string.do_you_want_to_connect_to_band, band!!.friendlyNameOrSerial) ?: ""

                MaterialDialog.Builder(activity!!)
                    .content(content)
                    .positiveText(R.string.yes)
                    .negativeText(resources?.getString(R.string.continue_scanning) ?: "")
                    .onPositive { _, _ -> scanController?.selectBand(band!!) }
                    .onNegative { _, _ -> scanController?.presenter?.startScan() }
                    .build()
            } else {
                // With no band, an empty dialog is built and dismissed before it is returned.
                val dialog = MaterialDialog.Builder(activity!!).build()
                dialog.dismiss()
                dialog
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Scanning needs the location permission, so only a grant starts it
        if (requestCode == 200 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) presenter.startScan()
    }

    override fun onDestroy() {
        // The presenter outlives the views, so it is released here rather than in onDestroyView.
        presenter.destroy()
        super.onDestroy()
    }
}
