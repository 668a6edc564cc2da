/*
 * Runs a callback at once when all permissions are already held. Otherwise it stores the callback
 * and asks the user, running it later only if every answer was a grant.
 */
package com.zennerio.aklfgn.qianyi.util

import android.app.Activity
import android.content.pm.PackageManager

object PermissionUtils {

    interface OnGranted {
        fun onGranted()
    }

    // Waits for the user's answer, which BaseActivity hands on.
    private var pending: OnGranted? = null

    fun requestPermissions(activity: Activity, onGranted: OnGranted, vararg permissions: String) {
        if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            onGranted.onGranted()
        } else {
            pending = onGranted
            activity.requestPermissions(permissions, 1)
        }
    }

    fun onRequestPermissionsResult(grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pending?.onGranted()
        }
        // Cleared on every answer, so a denial drops the callback and a new request is needed.
        pending = null
    }
}
