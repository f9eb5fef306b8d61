/*
 * Shows the state of the paired wristband and lets the user connect or disconnect it or open the
 * firmware update dialog. The paired-band stream is rendered on the main thread and swaps the
 * screen between paired and unpaired layouts. Clicks on the connection and upgrade texts go to
 * handlers that re-read bandManager.pairedBand at click time rather than using the last rendered
 * value. Disconnecting clears the band locally and then asks Harrier to unregister the wearer by
 * phone and serial. Connecting starts onboarding at the scan phase.
 */
package com.norlero.connect.ui.band

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.BuildConfig
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.Optional
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.band.BandUpdate
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.onboarding.OnboardingManager
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class MyBandController : BaseController(), KoinComponent {

  private val bandManager: BandManager by inject()

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup,
      savedViewState: Bundle?
  ): View {
    return inflater.inflate(R.layout.myband_controller, container, false)
  }

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)

    containerView.findViewById<Toolbar>(R.id.myband_toolbar).setNavigationOnClickListener { router.popController(this) }

    // startWith(empty) renders the unpaired layout at once, before the flowable has emitted
    // anything.
    bandManager.pairedBandFlowable
        .startWith(Optional.empty<BandDevice>())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWithView {
          renderBand(it)
        }

    containerView.findViewById<TextView>(R.id.myband_connection_text)
        .clicks()
        .subscribeWithView {
          handleConnectionClick()
        }

    containerView.findViewById<TextView>(R.id.myband_upgrade_text)
        .clicks()
        .subscribeWithView {
          showUpgradeDialog()
        }
  }

  override fun onAttach(view: View) {
    super.onAttach(view)

    Analytics.logEvent(Event.Screens.helpMyBand)
  }

  override fun onDestroyView(view: View) {
    // Drops the navigation listener, whose lambda captures this controller, so the toolbar no
    // longer points back to it once the view is gone.
    containerView.findViewById<Toolbar>(R.id.myband_toolbar).setNavigationOnClickListener(null)

    super.onDestroyView(view)
  }

  private fun renderBand(band: Optional<BandDevice>) {
    // The upgrade text is shown only while a band is paired, so the upgrade handler is reachable
    // only in that state.
    containerView.findViewById<TextView>(R.id.myband_upgrade_text).setVisibility(if (band is Optional.Some) View.VISIBLE else View.GONE)
    if (band is Optional.Some) {
      renderPairedBand(band.value)
    } else {
      renderUnpairedBand()
    }
  }

  @SuppressLint("SetTextI18n")
  private fun renderPairedBand(band: BandDevice) {
    val bandName = resources?.getString(R.string.wristband) + ": " + band.friendlyNameOrSerial
    containerView.findViewById<TextView>(R.id.myband_connection_text).setText(R.string.disconnect_band)
    // Produces text in the form "v<VERSION_NAME> - <wristband string>: <name or serial>".
    containerView.findViewById<TextView>(R.id.myband_version_text).setText("v${BuildConfig.VERSION_NAME} - $bandName")
    // The update check result is only logged here; the dialog recomputes it when the user taps
    // upgrade.
    Timber.d("Firm update: ${BandUpdate.checkForUpdate(band.firmwareRevision)}")
  }

  @SuppressLint("SetTextI18n")
  private fun renderUnpairedBand() {
    containerView.findViewById<TextView>(R.id.myband_connection_text).setText(R.string.connect_band)
    containerView.findViewById<TextView>(R.id.myband_version_text).setText("v${BuildConfig.VERSION_NAME}")
  }

  private fun handleConnectionClick() {
    // A paired band asks for confirmation first; with no band, unregister is called before the
    // pairing flow starts.
    if (bandManager.pairedBand != null) {
      showDisconnectionDialog()
    } else {
      bandManager.unregister()
      showOnboardingPairing()
    }
  }

  private fun showDisconnectionDialog() {
    // With no attached activity, no dialog is shown.
    activity?.let {
      MaterialDialog.Builder(it).title(R.string.disconnect_band_title)
          .content(R.string.disconnect_band_content)
          .negativeText(R.string.cancel)
          .positiveText(android.R.string.ok)
          .onPositive { _, _ ->
            disconnectBand()
          }
          .show()
    }
  }

  private fun disconnectBand() {
    // Reads the serial before unregister runs; with no paired band, nothing is unregistered or
    // logged.
    val serial = bandManager.pairedBand?.serialNumber ?: return

    val phone = Persistency.profilePhone
    bandManager.unregister()
    // The request runs only once subscribed, and its result is not awaited.
    Harrier.unregisterWearer(
        phone,
        serial
    ).subscribe()
    Analytics.logEvent(Event.CTAs.myBandDisconnect)
  }

  private fun showOnboardingPairing() {
    // Starts onboarding at the scan phase rather than at its beginning.
    OnboardingManager(router, OnboardingManager.Phase.scan).showCurrent()
    Analytics.logEvent(Event.CTAs.myBandConnect)
  }

  private fun showUpgradeDialog() {
    bandManager.pairedBand?.let {
      // Checks the firmware revision at tap time and passes the result to the update dialog.
      val updateResult = BandUpdate.checkForUpdate(it.firmwareRevision);
      BandUpdateController(updateResult).showDialog(router)
    }
  }

  // Shows the update dialog with a forced soft update, for testing
  private fun performDebugUpdate() {
    BandUpdateController(BandUpdate.Result.SOFT_UPDATE).showDialog(router)
  }
}
