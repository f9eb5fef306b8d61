/*
 * Hosts the main screen, where a child router shows one tab controller at a time (connections,
 * home or help), picked through the bottom navigation or the band overlay view. Each switch
 * replaces the child root, and the navigation's checked item is then synced to the new controller.
 * Presenter streams are observed on the main thread and drive a global badge and connection-change
 * dialogs. Bluetooth state listening follows the view and the activity's start and stop. When the
 * view is created, wearer profiles may be prompted about Bluetooth being off and about battery
 * optimization.
 */
package com.norlero.connect.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.norlero.connect.BuildConfig
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.dialog.ConnectionChangeDialogs
import com.norlero.connect.features.connections.util.ConnectionChange
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.printableBackstack
import com.norlero.connect.ui.base.withFadeTransaction
import com.norlero.connect.ui.connections.ConnectionsController
import com.norlero.connect.ui.help.HelpController
import com.norlero.connect.ui.home.HomeController
import com.norlero.connect.ui.home.OverlayNavigationItemView
import com.norlero.connect.ui.onboarding.OnboardingManager
import com.norlero.connect.ui.scan.BLEAwareController
import com.norlero.connect.util.dpToPx
import com.norlero.connect.util.setGone
import com.norlero.connect.util.setVisible
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers

import timber.log.Timber

class MainController : BaseController(), BLEAwareController {

    /**
     * Created lazily and destroyed only in onDestroy, so the presenter outlives view recreation.
     */
    private val presenter by lazy { MainPresenter() }

    /**
     * The dialog appears only when every check passes: API 23 or newer, a wearer profile, an
     * attached activity, and the app not yet exempt. It runs on every view creation, so it
     * reappears until the exemption is granted.
     */
    private fun whitelistBatteryIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        if (!Persistency.isWearerProfile) {
            return
        }

        val context = activity ?: return

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(BuildConfig.APPLICATION_ID)) {
            return
        }

        // Not cancelable, so OK is the only way out, and it always leads to the system request.
        MaterialDialog.Builder(context)
                .content(R.string.dialog_battery_whitelist_content)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .onPositive { _, _ ->
                    requestWhitelistBattery()
                }
                .show()
    }

    /**
     * The direct-request action exists from API 23, which the caller's SDK check guarantees. The
     * package data URI names this app as the target.
     */
    @SuppressLint("BatteryLife")
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestWhitelistBattery() {
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:${BuildConfig.APPLICATION_ID}")
        activity?.startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.main_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Runs before any tab is opened, and only adjusts the navigation's view layout.
        increaseConnectionsIconSize()

        // The child router is bound to the container view, so a router that kept its backstack
        // already has a root here.
        childRouter = getChildRouter(containerView.findViewById<ChangeHandlerFrameLayout>(R.id.home_controller_container))

        childRouter?.addChangeListener(debugChangeListener)

        // The first tab is selected before the listener below is attached, so this selection
        // cannot trigger a second openHome.
        if (!childRouter!!.hasRootController()) {
            containerView.findViewById<BottomNavigationView>(R.id.home_bottom_nav).selectedItemId = R.id.action_home
            openHome()
        }

        containerView.findViewById<BottomNavigationView>(R.id.home_bottom_nav)
                .setOnNavigationItemSelectedListener {
                    when (it.itemId) {
                        R.id.action_connections -> openConnections()
                        R.id.action_help -> openHelp()
                        R.id.action_home -> openHome()
                    }

                    // Returning false stops the view from checking the tapped item itself. The
                    // checked state comes only from syncBottomNav, so a tap on the tab already
                    // shown changes nothing.
                    return@setOnNavigationItemSelectedListener false
                }
        // The band overlay is a second way into home; syncBottomNav marks it checked when home is
        // shown.
        RxView.clicks(containerView.findViewById<OverlayNavigationItemView>(R.id.main_controller_band_view)).subscribeWithView { openHome() }

        presenter.showBadgeRelay.observeOn(AndroidSchedulers.mainThread()).subscribeWithView {
            containerView.findViewById<View>(R.id.main_controller_global_badge).setVisibility(if (it) View.VISIBLE else View.GONE)
        }

        presenter.connectionChanges.observeOn(AndroidSchedulers.mainThread()).subscribeWithView {
            showConnectionChangeDialog(it)
        }

        registerBluetoothStateListener()
        // The off-dialog is only for wearer profiles; the listener is registered for every
        // profile.
        if (Persistency.isWearerProfile && !presenter.isBluetoothEnabled) {
            showBluetoothOffDialog()
        }

        // Covers a child router that already had a root and so skipped setChildController: the
        // restored top controller still needs the navigation synced.
        childRouter?.backstack?.lastOrNull()?.controller()?.let { syncBottomNav(it) }

        whitelistBatteryIfNeeded()
    }

    /**
     * Listeners are removed before super tears down the view they reference.
     */
    override fun onDestroyView(view: View) {
        unregisterBluetoothStateListener()
        containerView.findViewById<BottomNavigationView>(R.id.home_bottom_nav).setOnNavigationItemSelectedListener(null)
        super.onDestroyView(view)
    }

    /**
     * Pairs with onActivityStopped, so Bluetooth state is only tracked while the activity is
     * started.
     */
    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        registerBluetoothStateListener()
    }

    override fun onActivityStopped(activity: Activity) {
        unregisterBluetoothStateListener()
        super.onActivityStopped(activity)
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.destroy()
    }

    private var childRouter: Router? = null
    /**
     * Logs the parent router's backstack, not the child's, each time a child change starts.
     */
    private val debugChangeListener = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            Timber.tag("Backstack")
            Timber.d(router.printableBackstack())
        }

        override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
        }
    }

    /**
     * Maps controller type to menu position, which assumes the menu is ordered connections, home,
     * help. For example, HelpController gives 2: the overlay is unchecked and item 2 is checked.
     * Any other controller returns early and leaves the navigation as it was.
     */
    private fun syncBottomNav(controller: Controller) {
        val index = when (controller) {
            is ConnectionsController -> 0
            is HomeController -> 1
            is HelpController -> 2
            else -> return
        }
        containerView.findViewById<OverlayNavigationItemView>(R.id.main_controller_band_view).checked = index == 1
        containerView.findViewById<BottomNavigationView>(R.id.home_bottom_nav).menu.getItem(index).isChecked = true
    }

    /**
     * A null current controller means nothing has been shown yet, so the first root is set without
     * a transition.
     */
    fun openConnections() {
        // Only change root controller if current root isn't the target controller
        val current = getChildTopController()
        if (current?.javaClass == ConnectionsController::class.java)
            return

        setChildController(ConnectionsController(), current == null)
    }

    /**
     * Onboarding is pushed on the parent router, not the tab router, starting at the scan phase.
     */
    fun openOnboardingPairing() {
        OnboardingManager(router, OnboardingManager.Phase.scan).showCurrent()
    }

    fun openHome() {
        // Only change root controller if current root isn't the target controller
        val current = getChildTopController()
        if (current?.javaClass == HomeController::class.java)
            return

        setChildController(HomeController(), current == null)
    }

    fun openHelp() {
        // Only change root controller if current root isn't the target controller
        val current = getChildTopController()
        if (current?.javaClass == HelpController::class.java)
            return

        setChildController(HelpController(), current == null)
    }

    private fun setChildController(controller: Controller, emptyBackstack: Boolean) {
        val transition = if (emptyBackstack) {
            // Initial controller. No transition.
            RouterTransaction.with(controller)
        } else {
            controller.withFadeTransaction()
        }

        // setRoot replaces the whole child backstack, so tabs never stack on each other and back
        // does not move between them.
        childRouter?.setRoot(transition)
        syncBottomNav(controller)
    }

    /**
     * The top of the child backstack, or null before any root is set.
     */
    private fun getChildTopController(): Controller? = childRouter?.backstack?.lastOrNull()?.controller()

    /**
     * Reaches the menu view as the navigation's first child, then the first item's icon view. Only
     * the width becomes 36dp converted to pixels; the height keeps its layout value.
     */
    private fun increaseConnectionsIconSize() {
        // Widens the icon of the first bottom navigation item
        val menu = containerView.findViewById<BottomNavigationView>(R.id.home_bottom_nav).getChildAt(0) as BottomNavigationMenuView
        val targetSize = 36.dpToPx
        menu.getChildAt(0).findViewById<View>(R.id.icon)
                .let {
                    val icon = it.getLayoutParams()
                    icon.width = targetSize
                    it.setLayoutParams(icon)
                }
    }

    /**
     * A text title and the logo are never shown together: setting text hides the logo, and
     * showTitleLogo clears the text.
     */
    fun setTitle(title: String) {
        containerView.findViewById<TextView>(R.id.toolbar_text)?.text = title
        containerView.findViewById<ImageView>(R.id.toolbar_logo).setGone()
    }

    fun showTitleLogo() {
        containerView.findViewById<TextView>(R.id.toolbar_text)?.text = ""
        containerView.findViewById<ImageView>(R.id.toolbar_logo)?.setVisible()
    }

    /**
     * Without an attached activity the error is not shown at all.
     */
    private fun showAlertNotSentErrorDialog() {
        activity?.also {
            MaterialDialog.Builder(it)
                    .content(R.string.send_alert_error)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    /**
     * If no activity is attached, the change is dropped with no dialog.
     */
    private fun showConnectionChangeDialog(change: ConnectionChange) {
        activity?.also {
            ConnectionChangeDialogs.show(it, change)
        }
    }
}
