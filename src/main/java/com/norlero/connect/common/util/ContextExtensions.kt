package com.norlero.connect.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

/**
 * Helper extension method to check for permissions
 */
fun Context.hasPermission(permission: String) : Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
