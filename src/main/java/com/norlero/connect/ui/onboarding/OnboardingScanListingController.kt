/*
 * Shows the ready-to-pair bands from a scan state and leaves every decision to its target
 * controller, an OnboardingScanController. render passes the state's readyBands to the adapter, a
 * tapped band goes to selectBand, and the toolbar's navigation button reports
 * onListingManuallyClosed.
 */
package com.norlero.connect.ui.onboarding

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.scan.ScanAdapter
import com.norlero.connect.ui.scan.ScanViewState

import kotlinx.android.synthetic.main.onboarding_scan_listing.*

class OnboardingScanListingController : BaseController(), ScanAdapter.Listener {

    // Set only between onViewCreated and onDestroyView, so render outside that window does
    // nothing.
    private var adapter: ScanAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.onboarding_scan_listing, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        adapter = ScanAdapter(this)
        scan_recycler.layoutManager = LinearLayoutManager(view.context)
        scan_recycler.adapter = adapter

        onboard_scan_listing_toolbar.setNavigationOnClickListener {
            getScanController()?.onListingManuallyClosed()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        Analytics.logEvent(Event.Screens.onboardingBandList)
    }

    override fun onDestroyView(view: View) {
        adapter = null
        onboard_scan_listing_toolbar.setNavigationOnClickListener(null)
        super.onDestroyView(view)
    }

    fun render(state: ScanViewState) {
        adapter?.updateItems(state.readyBands)
    }

    override fun onBandClicked(band: BandDevice) {
        getScanController()?.selectBand(band)
    }

    fun getScanController(): OnboardingScanController? {
        // Returns null when no target is set or it is another type, and then band taps and back
        // presses are ignored.
        return targetController as? OnboardingScanController
    }

}
