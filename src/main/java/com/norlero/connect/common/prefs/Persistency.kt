package com.norlero.connect.common.prefs

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences

object Persistency {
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
        // Every accessor below depends on this having run first; before init, the lateinit fields
        // throw on access.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        rxSharedPrefs = RxSharedPreferences.create(sharedPrefs)
    }


    fun getSecretKey(): String? = sharedPrefs.getString(SECRET_KEY, null)
    /**
     * apply() updates memory at once and writes to disk in the background, so reads right after
     * see the new value.
     */
    fun setSecretKey(band: String?) = sharedPrefs.edit().putString(SECRET_KEY, band).apply()

    fun isWearerProfile(): Boolean = sharedPrefs.getBoolean(PROFILE_IS_WEARER, false)
    fun setWearerProfile(isWearer: Boolean) = sharedPrefs.edit().putBoolean(PROFILE_IS_WEARER, isWearer).apply()

    /**
     * Reads 0 when no wearer id has been stored.
     */
    fun getWearerId(): Long = sharedPrefs.getLong(PROFILE_WEARER_ID, 0)
    fun setWearerId(wearerId: Long) = sharedPrefs.edit().putLong(PROFILE_WEARER_ID, wearerId).apply()

    fun getProfileName(): String = sharedPrefs.getString(PROFILE_NAME, "")
    fun setProfileName(name: String) = sharedPrefs.edit().putString(PROFILE_NAME, name).apply()

    fun getProfilePhone(): String = sharedPrefs.getString(PROFILE_PHONE, "")
    fun setProfilePhone(phone: String) = sharedPrefs.edit().putString(PROFILE_PHONE, phone).apply()

    fun getProfilePhoneCountry(): String = sharedPrefs.getString(PROFILE_PHONE_COUNTRY, "")
    fun setProfilePhoneCountry(region: String) = sharedPrefs.edit().putString(PROFILE_PHONE_COUNTRY, region).apply()

    fun isAccountDisabled(): Boolean = sharedPrefs.getBoolean(ACCOUNT_DISABLED, false)
    /**
     * Sees writes from setAccountDisabled too, because both wrap the same SharedPreferences
     * instance.
     */
    fun rxAccountDisabled(): Preference<Boolean> = rxSharedPrefs.getBoolean(ACCOUNT_DISABLED, false)
    fun setAccountDisabled(disabled: Boolean) = sharedPrefs.edit().putBoolean(ACCOUNT_DISABLED, disabled).apply()

    fun getNotifyBandDisconnect(): Boolean = sharedPrefs.getBoolean(NOTIFY_DISCONNECT, false)
    fun setNotifyBandDisconnect(value: Boolean) = sharedPrefs.edit().putBoolean(NOTIFY_DISCONNECT, value).apply()

    fun getNotifyLowBattery(): Boolean = sharedPrefs.getBoolean(NOTIFY_LOW_BATTERY, false)
    fun setNotifyLowBattery(value: Boolean) = sharedPrefs.edit().putBoolean(NOTIFY_LOW_BATTERY, value).apply()

    fun setFallSensitivity(sensitivity: Int) = sharedPrefs.edit().putInt(FALL_SENSITIVITY, sensitivity).apply()
    /**
     * Falls back to 1 when no sensitivity has been saved.
     */
    fun getFallSensitivity(): Int = sharedPrefs.getInt(FALL_SENSITIVITY, 1)

    /**
     * Null means no sound has been chosen yet.
     */
    fun getAlertSound(): String? = sharedPrefs.getString(ALERT_SOUND, null)
    fun setAlertSound(uri: String?) = sharedPrefs.edit().putString(ALERT_SOUND, uri).apply()

    // State
    fun isSignUpFinished(): Boolean = sharedPrefs.getBoolean(SIGNUP_FINISHED, false)
    /**
     * Calling with no argument marks sign-up as done; pass false to reset it.
     */
    fun setSignUpFinished(value: Boolean = true) = sharedPrefs.edit().putBoolean(SIGNUP_FINISHED, value).apply()
    fun isFirebaseRegistered(): Boolean = sharedPrefs.getBoolean(FIREBASE_REGISTERED, false)
    fun setFirebaseRegistered(value: Boolean = true) = sharedPrefs.edit().putBoolean(FIREBASE_REGISTERED, value).apply()

    // Paired status,  Band related
    fun isPaired(): Boolean = sharedPrefs.contains(BAND_ADDRESS)
    fun getBandAddress(): String? = sharedPrefs.getString(BAND_ADDRESS, null)
    /**
     * An unset address reads as "" here but as null from getBandAddress, so the two checks differ.
     */
    fun getRxBandAddress(): Preference<String> = rxSharedPrefs.getString(BAND_ADDRESS, "")
    fun setBandAddress(band: String?) = sharedPrefs.edit().putString(BAND_ADDRESS, band).apply()
    fun getBandSerial(): String? = sharedPrefs.getString(BAND_SERIAL, null)
    fun getRxBandSerial(): Preference<String> = rxSharedPrefs.getString(BAND_SERIAL, "")
    fun setBandSerial(band: String?) = sharedPrefs.edit().putString(BAND_SERIAL, band).apply()
    fun getBandUbin(): String? = sharedPrefs.getString(BAND_UBIN, null)
    fun setBandUbin(band: String?) = sharedPrefs.edit().putString(BAND_UBIN, band).apply()
    fun getBandFirmware(): String? = sharedPrefs.getString(BAND_FIRMWARE, null)
    fun setBandFirmware(band: String?) = sharedPrefs.edit().putString(BAND_FIRMWARE, band).apply()

    fun needsRepairing(): Boolean = sharedPrefs.getBoolean(NEEDS_REPAIRING, false)
    fun setNeedsRepairing(value: Boolean = true) = sharedPrefs.edit().putBoolean(NEEDS_REPAIRING, value).apply()


    /**
     * putString with null removes the key, so after this isPaired() is false. needsRepairing is
     * left as it was.
     */
    fun unsetBand() {
        setBandAddress(null)
        setBandSerial(null)
        setBandUbin(null)
        setSecretKey(null)
        setBandFirmware(null)
    }

    // Property forms of the accessors above, for the callers that use them; their JVM names keep
    // them apart from the functions.
    var secretKey: String?
        @JvmName("secretKeyProperty") get() = getSecretKey()
        @JvmName("secretKeyProperty") set(value) = setSecretKey(value)
    var isWearerProfile: Boolean
        @JvmName("isWearerProfileProperty") get() = isWearerProfile()
        @JvmName("isWearerProfileProperty") set(value) = setWearerProfile(value)
    var wearerId: Long
        @JvmName("wearerIdProperty") get() = getWearerId()
        @JvmName("wearerIdProperty") set(value) = setWearerId(value)
    var profileName: String
        @JvmName("profileNameProperty") get() = getProfileName()
        @JvmName("profileNameProperty") set(value) = setProfileName(value)
    var profilePhone: String
        @JvmName("profilePhoneProperty") get() = getProfilePhone()
        @JvmName("profilePhoneProperty") set(value) = setProfilePhone(value)
    var profilePhoneCountry: String
        @JvmName("profilePhoneCountryProperty") get() = getProfilePhoneCountry()
        @JvmName("profilePhoneCountryProperty") set(value) = setProfilePhoneCountry(value)
    val isAccountDisabled: Boolean
        @JvmName("isAccountDisabledProperty") get() = isAccountDisabled()
    var accountDisabled: Boolean
        @JvmName("accountDisabledProperty") get() = isAccountDisabled()
        @JvmName("accountDisabledProperty") set(value) = setAccountDisabled(value)
    var notifyBandDisconnect: Boolean
        @JvmName("notifyBandDisconnectProperty") get() = getNotifyBandDisconnect()
        @JvmName("notifyBandDisconnectProperty") set(value) = setNotifyBandDisconnect(value)
    var notifyLowBattery: Boolean
        @JvmName("notifyLowBatteryProperty") get() = getNotifyLowBattery()
        @JvmName("notifyLowBatteryProperty") set(value) = setNotifyLowBattery(value)
    var fallSensitivity: Int
        @JvmName("fallSensitivityProperty") get() = getFallSensitivity()
        @JvmName("fallSensitivityProperty") set(value) = setFallSensitivity(value)
    var alertSound: String?
        @JvmName("alertSoundProperty") get() = getAlertSound()
        @JvmName("alertSoundProperty") set(value) = setAlertSound(value)
    val isSignUpFinished: Boolean
        @JvmName("isSignUpFinishedProperty") get() = isSignUpFinished()
    val isFirebaseRegistered: Boolean
        @JvmName("isFirebaseRegisteredProperty") get() = isFirebaseRegistered()
    var bandAddress: String?
        @JvmName("bandAddressProperty") get() = getBandAddress()
        @JvmName("bandAddressProperty") set(value) = setBandAddress(value)
    val rxBandAddress: Preference<String>
        @JvmName("rxBandAddressProperty") get() = getRxBandAddress()
    var bandSerial: String?
        @JvmName("bandSerialProperty") get() = getBandSerial()
        @JvmName("bandSerialProperty") set(value) = setBandSerial(value)
    val rxBandSerial: Preference<String>
        @JvmName("rxBandSerialProperty") get() = getRxBandSerial()
    var bandUbin: String?
        @JvmName("bandUbinProperty") get() = getBandUbin()
        @JvmName("bandUbinProperty") set(value) = setBandUbin(value)
    var bandFirmware: String?
        @JvmName("bandFirmwareProperty") get() = getBandFirmware()
        @JvmName("bandFirmwareProperty") set(value) = setBandFirmware(value)
}
