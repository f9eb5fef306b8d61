/*
 * Detects MIUI by whether its hidden-apps configuration screen resolves, and shows a
 * non-cancelable dialog that opens that screen for this app. The shown flag lives in default
 * shared preferences, so the dialog appears at most once unless app data is cleared.
 */
package com.norlero.connect.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R

object MiuiUtils {

    private const val PERMISSION_INTENT_ACTION = "miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY"
    private const val PERMISSION_DIALOG_SHOWN_KEY = "miui_permission_shown"

    /**
     * A non-null resolution means some installed activity handles the MIUI action; otherwise the
     * result is false.
     */
    fun isMiuiROM(context: Context) = try {
        val intent = Intent(PERMISSION_INTENT_ACTION)
        intent.resolveActivity(context.packageManager) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun showMiuiPermissionDialogIfNeeded(activity: Activity) {
        if (!isMiuiROM(activity)) return

        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PERMISSION_DIALOG_SHOWN_KEY, false))
            showMiuiPermissionDialog(activity)
    }

    private fun showMiuiPermissionDialog(activity: Activity) {
        // The flag is written before the dialog is shown, so the dialog won't come back even if
        // the user never taps OK.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PERMISSION_DIALOG_SHOWN_KEY, true).apply()

        MaterialDialog.Builder(activity)
                .title(R.string.miui_permissions_dialog_title)
                .content(R.string.miui_permission_dialog_content)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .onPositive { _, _ ->
                    val intent = Intent(PERMISSION_INTENT_ACTION)
                    intent.putExtra("package_name", activity.application.packageName)
                    intent.putExtra("package_label", activity.applicationInfo.name)
                    activity.startActivity(intent)
                }
                .show()
    }
}
