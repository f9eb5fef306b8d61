/*
 * Keeps a list preference's value as an int in shared preferences. String writes are parsed to
 * int, and reads turn the stored int back into the string the base class expects.
 */
package com.norlero.connect.pref

import android.content.Context
import android.support.v7.preference.ListPreference
import android.util.AttributeSet

class IntListPreference
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    override fun persistString(value: String?): Boolean {
        return value != null && persistInt(value.toInt())
    }

    override fun getPersistedString(defaultReturnValue: String?): String? {
        // An absent key returns the caller's default, so the 0 fallback is never returned.
        return if (sharedPreferences.contains(key)) getPersistedInt(0).toString() else defaultReturnValue
    }

    var entryValuesInt: Array<Int>
        get() = entryValues.map { it.toString().toInt() }.toTypedArray()
        set(value) {
            entryValues = value.map { it.toString() }.toTypedArray()
        }
}
