/*
 * Converts between pixels and dp using the system display density, and shows toasts from any
 * Context, short by default.
 */
package com.norlero.connect.util

import android.content.Context
import android.content.res.Resources
import android.support.annotation.StringRes
import android.widget.Toast

/**
 * The result truncates toward zero: at density 2.75, 10 px becomes 3 dp.
 */
val Int.pxToDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Context.toast(text: String?, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, text, duration).show()

fun Context.toast(@StringRes textRes: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, textRes, duration).show()
