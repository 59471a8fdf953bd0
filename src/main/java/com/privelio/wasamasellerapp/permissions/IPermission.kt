/*
 * Checks a list of runtime permissions, then calls allow or deny. checkThenAction runs allow at
 * once before API 23 or when every permission is already granted. Otherwise it asks the system,
 * and the activity must pass its result to checkResult, which acts only on this object's own
 * request code. Subclasses supply the list through getPermissions.
 */
package com.privelio.wasamasellerapp.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import kotlin.random.Random

abstract class IPermission(val activity: Activity, val allow: () -> Unit, val deny: () -> Unit) {
    companion object {
        const val CAMERA = Manifest.permission.CAMERA
        const val READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
        const val WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
        const val ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
        const val ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
        const val ACCESS_BACKGROUND_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    }

    // Request code used to match the permission result to this request
    private val code = Random.nextInt(0, 1000)

    fun checkThenAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getPermissions builds its list again on the next line. With an empty list, any is
            // false, so allow runs without any request.
            val isDenied = getPermissions().any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (isDenied) activity.requestPermissions(getPermissions().toTypedArray(), code)
            else allow.invoke()
        } else allow.invoke()
    }

    /**
     * Results carrying another request code are ignored, so several instances can share one
     * activity result callback.
     */
    fun checkResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == code) {
            // An empty grantResults array (the request was dismissed or interrupted) counts as denied.
            val isAllowed = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (isAllowed) allow.invoke()
            else deny.invoke()
        }
    }

    abstract fun getPermissions(): ArrayList<String>
}
