/*
 * Stores the app's profile, band, notification and setup-state values as keys in the default
 * SharedPreferences. init must run first, because every accessor reads the lateinit fields it
 * fills. Plain properties read a key with a fixed default and write it through apply(). The rx
 * accessors wrap the same SharedPreferences instance, so writes made through the plain setters
 * reach their observers. unsetBand clears the band fields and the secret key by setting each to
 * null.
 */
package com.norlero.connect.common.prefs

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences

object Persistency {
    /**
     * Any property or function used before init throws, because this field is still uninitialised.
     */
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var rxSharedPrefs: RxSharedPreferences

    private const val SECRET_KEY = "secret_key"
    private const val PROFILE_IS_WEARER = "profile_is_wearer"

    private const val PROFILE_NAME = "profile_name"
    private const val PROFILE_PHONE = "profile_phone"
    private const val PROFILE_PHONE_COUNTRY = "profile_phone_country"
    private const val PROFILE_WEARER_ID = "profile_wearer_id"
    private const val ACCOUNT_DISABLED = "account_disabled"

    private const val BAND_ADDRESS = "paired_band"
    private const val BAND_SERIAL = "band_serial"
    private const val BAND_UBIN = "band_ubin"
    private const val BAND_FIRMWARE = "band_firmware"

    private const val NOTIFY_DISCONNECT = "notify_disconnect"
    private const val NOTIFY_LOW_BATTERY = "notify_low_battery"

    private const val FALL_SENSITIVITY = "fall_sensitivity"
    private const val ALERT_SOUND = "alert_sound"


    private const val SIGNUP_FINISHED = "signup_finished"
    private const val FIREBASE_REGISTERED = "firebase_registered"
    private const val NEEDS_REPAIRING = "needs_repairing"


    /**
     * Reads persisted values and sets up live reloading of settings
     */
    fun init(context: Context) {
        // Calling init again swaps both fields to the preferences of the given context.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Built on the sharedPrefs instance so both views share one store.
        rxSharedPrefs = RxSharedPreferences.create(sharedPrefs)
    }


    /**
     * Setting null with putString removes the key, so the getter falls back to its null default.
     */
    var secretKey: String?
        get() = sharedPrefs.getString(SECRET_KEY, null)
        set(key) = sharedPrefs.edit().putString(SECRET_KEY, key).apply()

    var isWearerProfile: Boolean
        get() = sharedPrefs.getBoolean(PROFILE_IS_WEARER, false)
        set(isWearer) = sharedPrefs.edit().putBoolean(PROFILE_IS_WEARER, isWearer).apply()

    /**
     * Reads 0 when never set, so an unset id and a stored 0 look the same.
     */
    var wearerId: Long
        get() = sharedPrefs.getLong(PROFILE_WEARER_ID, 0)
        set(wearerId) = sharedPrefs.edit().putLong(PROFILE_WEARER_ID, wearerId).apply()

    /**
     * The "" default means an unset name and an empty stored name read the same.
     */
    var profileName: String
        get() = sharedPrefs.getString(PROFILE_NAME, "")
        set(name) = sharedPrefs.edit().putString(PROFILE_NAME, name).apply()

    var profilePhone: String
        get() = sharedPrefs.getString(PROFILE_PHONE, "")
        set(phone) = sharedPrefs.edit().putString(PROFILE_PHONE, phone).apply()

    var profilePhoneCountry: String
        get() = sharedPrefs.getString(PROFILE_PHONE_COUNTRY, "")
        set(region) = sharedPrefs.edit().putString(PROFILE_PHONE_COUNTRY, region).apply()

    var isAccountDisabled: Boolean
        get() = sharedPrefs.getBoolean(ACCOUNT_DISABLED, false)
        set(disabled) = sharedPrefs.edit().putBoolean(ACCOUNT_DISABLED, disabled).apply()
    /**
     * Sees writes to isAccountDisabled too, because both wrap the same SharedPreferences
     * instance.
     */
    fun rxAccountDisabled(): Preference<Boolean> = rxSharedPrefs.getBoolean(ACCOUNT_DISABLED, false)

    var notifyBandDisconnect: Boolean
        get() = sharedPrefs.getBoolean(NOTIFY_DISCONNECT, false)
        set(value) = sharedPrefs.edit().putBoolean(NOTIFY_DISCONNECT, value).apply()

    var notifyLowBattery: Boolean
        get() = sharedPrefs.getBoolean(NOTIFY_LOW_BATTERY, false)
        set(value) = sharedPrefs.edit().putBoolean(NOTIFY_LOW_BATTERY, value).apply()

    /**
     * Reads 1 until written, and the setter stores any Int without a range check.
     */
    var fallSensitivity: Int
        get() = sharedPrefs.getInt(FALL_SENSITIVITY, 1)
        set(sensitivity) = sharedPrefs.edit().putInt(FALL_SENSITIVITY, sensitivity).apply()

    /**
     * Null means nothing stored, and writing null removes the key.
     */
    var alertSound: String?
        get() = sharedPrefs.getString(ALERT_SOUND, null)
        set(uri) = sharedPrefs.edit().putString(ALERT_SOUND, uri).apply()

    // State
    val isSignUpFinished: Boolean
        get() = sharedPrefs.getBoolean(SIGNUP_FINISHED, false)
    /**
     * The default argument makes setSignUpFinished() mark setup done, and false clears it again.
     */
    fun setSignUpFinished(value: Boolean = true) = sharedPrefs.edit().putBoolean(SIGNUP_FINISHED, value).apply()
    val isFirebaseRegistered: Boolean
        get() = sharedPrefs.getBoolean(FIREBASE_REGISTERED, false)
    fun setFirebaseRegistered(value: Boolean = true) = sharedPrefs.edit().putBoolean(FIREBASE_REGISTERED, value).apply()

    // Paired status,  Band related
    fun isPaired(): Boolean = sharedPrefs.contains(BAND_ADDRESS)
    /**
     * Writing null removes the key, so isPaired() then returns false; any non-null value, even "",
     * makes it true.
     */
    var bandAddress: String?
        get() = sharedPrefs.getString(BAND_ADDRESS, null)
        set(address) = sharedPrefs.edit().putString(BAND_ADDRESS, address).apply()
    /**
     * An unset address reads as "" here but as null from bandAddress, so the two checks differ.
     */
    val rxBandAddress: Preference<String>
        get() = rxSharedPrefs.getString(BAND_ADDRESS, "")
    var bandSerial: String?
        get() = sharedPrefs.getString(BAND_SERIAL, null)
        set(serial) = sharedPrefs.edit().putString(BAND_SERIAL, serial).apply()
    /**
     * Like rxBandAddress, an unset serial shows as "" here but as null from bandSerial.
     */
    val rxBandSerial: Preference<String>
        get() = rxSharedPrefs.getString(BAND_SERIAL, "")
    var bandUbin: String?
        get() = sharedPrefs.getString(BAND_UBIN, null)
        set(ubin) = sharedPrefs.edit().putString(BAND_UBIN, ubin).apply()
    var bandFirmware: String?
        get() = sharedPrefs.getString(BAND_FIRMWARE, null)
        set(firmware) = sharedPrefs.edit().putString(BAND_FIRMWARE, firmware).apply()

    /**
     * Reads false until setNeedsRepairing is called, and unsetBand leaves this flag unchanged.
     */
    fun needsRepairing(): Boolean = sharedPrefs.getBoolean(NEEDS_REPAIRING, false)
    fun setNeedsRepairing(value: Boolean = true) = sharedPrefs.edit().putBoolean(NEEDS_REPAIRING, value).apply()


    /**
     * Each assignment applies its own edit, so an observer can briefly see a partly cleared band,
     * such as an address gone while the serial remains. Profile values and setup flags are kept.
     */
    fun unsetBand() {
        bandAddress = null
        bandSerial = null
        bandUbin = null
        secretKey = null
        bandFirmware = null
    }
}
