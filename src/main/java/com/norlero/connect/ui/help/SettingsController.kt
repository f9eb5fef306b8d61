/*
 * Shows a settings screen built from an XML preference resource, using a PreferenceManager this
 * controller creates with a preference-themed context and renders in a RecyclerView through a
 * PreferenceGroupAdapter. When a preference needs a dialog, the manager calls back here, and the
 * matching dialog controller is pushed on the router with this controller as its target. Any
 * change to the shared preferences triggers an upload of the wearer or monitor settings. The
 * alert-sound entry opens the system ringtone picker before Android O and the alert channel's
 * settings from O on. The listener and the manager set up in onViewCreated are released in
 * onDestroyView.
 */
package com.norlero.connect.ui.help

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.preference.DialogPreference
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.EditTextPreferenceDialogController
import android.support.v7.preference.ListPreference
import android.support.v7.preference.ListPreferenceDialogController
import android.support.v7.preference.MultiSelectListPreferenceDialogController
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceCategory
import android.support.v7.preference.PreferenceDialogController
import android.support.v7.preference.PreferenceGroupAdapter
import android.support.v7.preference.PreferenceManager
import android.support.v7.preference.PreferenceScreen
import android.support.v7.preference.PreferenceViewHolder
import android.support.v7.preference.internal.AbstractMultiSelectListPreference
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norlero.connect.BuildConfig
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.device.Notifications
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandAccelSensitivity
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.pref.IntListPreference
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.util.toast

import kotlinx.android.synthetic.main.settings_controller.*

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject

/**
 * Suppresses restricted-API lint warnings for the support-library preference classes used below,
 * such as PreferenceGroupAdapter and the internal multi-select base class.
 */
@SuppressLint("RestrictedApi")
class SettingsController : BaseController(), KoinComponent, PreferenceManager.OnDisplayPreferenceDialogListener,
    DialogPreference.TargetFragment {

    /**
     * Set in onViewCreated and cleared in onDestroyView; while it is null, findPreference returns
     * null.
     */
    private var preferenceManager: PreferenceManager? = null
    /**
     * Kept as a field so the same instance can be unregistered later; it fires for a change to any
     * key, so every edit leads to one upload.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> uploadSettings() }
    private val bandManager : BandManager by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        inflater.inflate(R.layout.settings_controller, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Resolved on first use just below; it needs the controller to be attached to an activity.
        val themedContext: Context by lazy { getPreferenceThemeContext() }
        preferenceManager = PreferenceManager(themedContext)
        // Routes DialogPreference clicks to onDisplayPreferenceDialog here, since there is no
        // preference fragment to handle them.
        preferenceManager!!.setOnDisplayPreferenceDialogListener(this)

        val screen : PreferenceScreen = preferenceManager!!.inflateFromResource(themedContext, R.xml.settings, null)
        // After this, findPreference on the manager searches this screen.
        preferenceManager!!.setPreferences(screen)

        settings_recycler.layoutManager = LinearLayoutManager(view.context)
        settings_recycler.adapter = PreferenceGroupAdapter(screen)
        settings_recycler.addItemDecoration(DividerDecoration(themedContext))

        (screen.findPreference("band_category") as PreferenceCategory).isVisible = shouldShowBandSetting()

        // Labels and values pair by position, so Low is 0, Normal is 1 and High is 2.
        val sensitivity = screen.findPreference("fall_sensitivity") as IntListPreference
        sensitivity.entries = arrayOf(themedContext.getString(R.string.low), themedContext.getString(R.string.normal), themedContext.getString(R.string.high))
        sensitivity.entryValuesInt = arrayOf(0, 1, 2)
        // The new value arrives as a String and is parsed to an Int; returning true lets the
        // preference store it.
        sensitivity.setOnPreferenceChangeListener { _, newValue ->
            setAccelSensitivity((newValue as String).toInt())
            true
        }
        sensitivity.isVisible = shouldShowBandSetting()

        val sensitivityTestPreference = screen.findPreference("fall_sensitivity_test")
        sensitivityTestPreference.setOnPreferenceClickListener {
            TestSensitivityController().showDialog(router)
            true
        }
        // The test entry stays hidden regardless of the band setting
        sensitivityTestPreference.isVisible = shouldShowBandSetting() && false

        // The summary is set once here and refreshed later through updateAlertSoundSummary.
        val alertSound : Preference = screen.findPreference("alert_sound_stub")
        alertSound.setOnPreferenceClickListener {
            launchRingtonePicker()
            true
        }
        alertSound.summary = getRingtoneName()

        settings_toolbar.setNavigationOnClickListener { router.popController(this) }

        (findPreference("notify_low_battery") as Preference).setOnPreferenceChangeListener { _, _ ->
            Analytics.logEvent(Event.CTAs.settingsAlertLPChanged)
            true
        }

        (findPreference("notify_disconnect") as Preference).setOnPreferenceChangeListener { _, _ ->
            Analytics.logEvent(Event.CTAs.settingsAlertOORChanged)
            true
        }

        // Registered only after the screen is built, and unregistered in onDestroyView.
        preferenceManager!!.sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Logged on every attach, not only on the first creation.
        Analytics.logEvent(Event.Screens.helpSettings)
    }

    override fun onDestroyView(view: View) {
        // Unregistering before the manager is dropped stops uploads from being triggered for a
        // view that no longer exists.
        preferenceManager?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        preferenceManager = null
        settings_toolbar.setNavigationOnClickListener(null)
        super.onDestroyView(view)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Picks the dialog controller by preference type; any other DialogPreference subtype
        // throws instead of showing nothing.
        val f: PreferenceDialogController = when (preference) {
            is EditTextPreference -> EditTextPreferenceDialogController.newInstance(preference.getKey())
            is ListPreference -> ListPreferenceDialogController.newInstance(preference.getKey())
            is AbstractMultiSelectListPreference -> MultiSelectListPreferenceDialogController.newInstance(preference.getKey())
            else -> throw IllegalArgumentException("Tried to display dialog for unknown " + "preference type. Did you forget to override onDisplayPreferenceDialog()?")
        }
        // As a DialogPreference.TargetFragment, this controller lets the dialog look up its
        // preference by key through findPreference.
        f.setTargetController(this)
        f.showDialog(router)

    }

    override fun findPreference(key: CharSequence?): Preference? = preferenceManager?.findPreference(key)

    /**
     * Band settings show only for a wearer profile that also has a paired band.
     */
    private fun shouldShowBandSetting() : Boolean
            = Persistency.isWearerProfile && bandManager.pairedBand != null

    /**
     * The 0 to 2 value from the list is mapped through BandAccelSensitivity.fromValue; without a
     * paired band the call is skipped, but the event is still logged.
     */
    private fun setAccelSensitivity (value : Int) {
        val sensitivity = BandAccelSensitivity.fromValue(value)
        get<BandManager>().pairedBand?.setAccelSensitivity(sensitivity)
        Analytics.logEvent(Event.CTAs.settingsFallSensitivityChanged)
    }

    /**
     * Sends the current alert and battery flags, along with the band serial and fall sensitivity
     * for a wearer or the profile phone for a monitor.
     */
    private fun uploadSettings() {
        val alert = Persistency.notifyBandDisconnect
        val battery = Persistency.notifyLowBattery

        val result = if (Persistency.isWearerProfile) {
            // With no stored band serial the whole function returns, so nothing is uploaded for a
            // wearer.
            val serial = Persistency.bandSerial ?: return
            val sensitivity = Persistency.fallSensitivity

            Harrier.sendSettingsWearer(serial, alert, battery, sensitivity)
        } else {
            val phone = Persistency.profilePhone
            Harrier.sendSettingsMonitor(phone, alert, battery)
        }
        // Upload results are discarded and a failed upload is reported; the subscription is not
        // kept.
        result.ignoreElement().observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { applicationContext?.toast(R.string.something_went_wrong) })
    }

    /**
     * Wraps the activity in a ContextThemeWrapper using its preferenceTheme attribute
     */
    private fun getPreferenceThemeContext(): Context {
        // Reads the preferenceTheme attribute from the activity's theme and uses its resource id
        // as the wrapper's theme; activity!! throws if the controller is detached.
        val value = TypedValue()
        activity!!.theme.resolveAttribute(R.attr.preferenceTheme, value, true)
        return ContextThemeWrapper(activity, value.resourceId)
    }

    private fun launchRingtonePicker() {
        val intent: Intent
        // Before Android O the app keeps its own sound URI and lets the user pick it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val existingValue = Persistency.alertSound

            // The stored string is parsed so the picker opens with the current sound already
            // selected.
            val existingUri = if (existingValue == null) null else Uri.parse(existingValue)
            intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)

                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)

                if (existingUri != null) {
                    putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri)
                }
            }

            // Request code 100 is the one onActivityResult matches.
            try { startActivityForResult(intent, 100) }
            catch (e: ActivityNotFoundException) {
                activity?.let {
                    it.toast(resources?.getString(R.string.device_does_not_support_ringtone_picker))
                }
            }
        } else {
            // From O on, the alert sound belongs to the notification channel, so the system
            // channel settings are opened instead; no result comes back from there.
            intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, BuildConfig.APPLICATION_ID)
                putExtra(Settings.EXTRA_CHANNEL_ID, Notifications.CHANNEL_ALERT)
            }
            startActivity(intent)
        }
        // Logged on both branches, including when no picker activity was found.
        Analytics.logEvent(Event.CTAs.settingsAlertSoundVisited)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker gives null data and, like any other request code, is passed to super.
        if (requestCode == 100 && data != null) {
            handleSelectedRingtone(data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The user may have changed the channel sound in system settings, so the summary is refreshed
     * on return.
     */
    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateAlertSoundSummary()
        }
    }

    private fun handleSelectedRingtone(data: Intent) {
        // A null URI leaves the stored sound unchanged.
        val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (uri != null) {
            Persistency.alertSound = uri.toString()
            Analytics.logEvent(Event.CTAs.settingsAlertSoundChanged)
            updateAlertSoundSummary()
        }
    }

    private fun updateAlertSoundSummary() {
        (findPreference("alert_sound_stub"))?.
            summary = getRingtoneName()
    }

    /**
     * Returns the ringtone title, or an empty string when there is no activity, no stored or
     * channel sound, or no ringtone resolved for the URI.
     */
    private fun getRingtoneName(): String {
        return activity?.let { context ->
            (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val existingValue = Persistency.alertSound
                if (existingValue == null) null else Uri.parse(existingValue)
            } else {
                Notifications.getSound(Notifications.CHANNEL_ALERT)
            })?.let { uri ->
                return RingtoneManager.getRingtone(context, uri)?.getTitle(context) ?: ""
            } ?: ""
        } ?: ""
    }

    /**
     * Draws the theme's listDivider drawable under each item whose view holder allows it, and
     * reserves matching space below that item.
     */
    private inner class DividerDecoration (context : Context) : RecyclerView.ItemDecoration() {

        private var divider: Drawable? = null
        private var dividerHeight: Int = 0

        init {
            val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
            divider = a.getDrawable(0)
            a.recycle()
            // The divider's height comes from the drawable's intrinsic height and is used both for
            // drawing and for the item offset.
            dividerHeight = divider!!.intrinsicHeight
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (divider == null) {
                return
            }

            val childCount = parent.childCount
            val width = parent.width

            // Only the children currently laid out are visited, so dividers are drawn for visible
            // rows only.
            for (childViewIndex in 0 until childCount) {
                val view = parent.getChildAt(childViewIndex)

                if (shouldDrawDividerBelow(view, parent)) {
                    // view.y includes any translation, so during item animations the divider moves
                    // with its row.
                    val top = view.y.toInt() + view.height
                    divider!!.setBounds(0, top, width, top + dividerHeight)
                    divider!!.draw(c)
                }
            }
        }

        /**
         * Adding the divider height to the item's bottom makes the divider fill a gap instead of
         * covering the row's content.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (shouldDrawDividerBelow(view, parent)) {
                outRect.bottom = dividerHeight
            }
        }

        /**
         * The preference adapter sets isDividerAllowedBelow for each row; holders of any other
         * type get no divider.
         */
        private fun shouldDrawDividerBelow(view: View, parent: RecyclerView): Boolean {
            val holder = parent.getChildViewHolder(view)
            return holder is PreferenceViewHolder && holder.isDividerAllowedBelow
        }
    }
}
