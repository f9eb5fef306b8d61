/*
 * Drives the home tab: a pager of wearer pages plus a page indicator, both fed from the
 * presenter's state stream. onViewCreated splits that stream into three subscriptions (errors,
 * wearer list, firmware upgrade state), each rendered separately. Pager selection updates the
 * indicator and logs either a swipe or a tap, and indicator clicks move the pager back. The
 * adapter exists only between onViewCreated and onDestroyView, while the presenter lives until
 * onDestroy. The pages call buzzBand and cancelOrClearAlert, which forward to the presenter.
 */
package com.norlero.connect.ui.home

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandUpdate
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.band.BandUpdateController
import com.norlero.connect.ui.base.BaseController
import io.reactivex.Flowable

class HomeController : BaseController(), HomePageIndicator.Listener {

    private var adapter: HomeAdapter? = null
    /**
     * Lazy, so one presenter survives view recreation and is destroyed only in onDestroy.
     */
    private val presenter by lazy { HomePresenter() }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup,
                              savedState: Bundle?): View {
        return inflater.inflate(R.layout.home_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        adapter = HomeAdapter(this)
        with(containerView.findViewById<ViewPager>(R.id.home_pager)) {
            adapter = this@HomeController.adapter
        }

        containerView.findViewById<ViewPager>(R.id.home_pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener(){
            // True from the start of a drag until the pager goes idle, so a selection made while
            // settling after a finger drag counts as a swipe, while setCurrentItem from the
            // indicator counts as a tap.
            private var draggedByUser = false
            override fun onPageScrollStateChanged(state: Int) {
                when(state){
                    ViewPager.SCROLL_STATE_DRAGGING -> draggedByUser = true
                    ViewPager.SCROLL_STATE_IDLE -> draggedByUser = false
                }
            }

            override fun onPageSelected(position: Int) {
                Analytics.logEvent(if(draggedByUser) Event.UI.homeWearersSwipe else Event.UI.homeWearersTap)
                containerView.findViewById<HomePageIndicator>(R.id.home_page_indicator_layout).setCurrentPage(position)
            }
        })

        containerView.findViewById<HomePageIndicator>(R.id.home_page_indicator_layout).listener = this

        // Keyed on the error value, so each new error emits once. States with a null error are
        // dropped. For example, errors null, X, X, null, X produce X twice.
        val errors = presenter.stateRelay.distinctUntilChanged { state -> state.error }
                .flatMap { state -> state.error?.let{ Flowable.just(it) } ?: Flowable.empty() }

        errors.subscribeWithView {
            renderError(it)
        }

        val wearers = presenter.stateRelay.map { it.wearers }.distinctUntilChanged()
        wearers.subscribeWithView {
            renderWearers(it)
        }

        val fwUpdates = presenter.stateRelay.map { it.fwUpgradeState }
                .distinctUntilChanged()
                .filter { it != BandUpdate.Result.BAND_UP_TO_DATE }


        fwUpdates.subscribeWithView {
            renderFwUpgradeState(it)
        }
    }

    private fun renderFwUpgradeState(updateType: BandUpdate.Result) {
        // The tag lookup keeps a second update dialog from stacking on one already shown.
        if(router.getControllerWithTag("fw_update_dialog") != null) {
            return
        }

        val controller = BandUpdateController(updateType)
        controller.showDialog(router, "fw_update_dialog")
    }

    private fun renderError(error: WearerViewError) {
        // The presenter is told the error was handled before any dialog is shown, even when there
        // is no activity to show it on.
        presenter.onErrorHandled()
        val activity = activity ?: return

        val errorMessage = when (error) {
            is WearerViewError.SendAlert -> R.string.send_alert_error
            is WearerViewError.CancelAlert -> R.string.cancel_alert_error
            is WearerViewError.ClearAlert -> R.string.clear_alert_error
        }
        MaterialDialog.Builder(activity)
                .content(errorMessage)
                .positiveText(android.R.string.ok)
                .show()

    }

    override fun onDestroyView(view: View) {
        // After this point renderWearers' setItems call becomes a no-op until a new view creates a
        // new adapter.
        adapter = null
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        (parentController as? MainController)?.showTitleLogo()
        Analytics.logEvent(Event.Screens.tabHome)
    }

    private fun renderWearers(wearers: List<WearerInfo>) {
        // The adapter decides whether pages are rebuilt or just re-rendered; the indicator is then
        // sized from the same list.
        adapter?.setItems(wearers)
        containerView.findViewById<HomePageIndicator>(R.id.home_page_indicator_layout).visibility = if (wearers.size <= 1) View.GONE else View.VISIBLE // singular wearer does not need indicator
        containerView.findViewById<HomePageIndicator>(R.id.home_page_indicator_layout).setItems(wearers)
    }

    override fun onPageClicked(position: Int) {
        // Only moves the pager while the view is attached; the move is animated.
        view?.let {
            containerView.findViewById<ViewPager>(R.id.home_pager).setCurrentItem(position, true)
        }
    }

    /**
     * Reached from the wearer pages, which receive this controller through HomeAdapter.
     */
    fun buzzBand(wearer: Wearer) {
        presenter.buzzBand(wearer)
    }

    fun cancelOrClearAlert(wearer: Wearer) {
        presenter.cancelOrClearAlert(wearer)
    }
}
