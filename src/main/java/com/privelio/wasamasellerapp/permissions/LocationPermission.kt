/*
 * Adds coarse and fine location after the wrapped object's list. On API 29 and above it also adds
 * background location, so that permission is requested and checked too.
 */
package com.privelio.wasamasellerapp.permissions

import android.os.Build

class LocationPermission (private val iPermission: IPermission) : MultiPermissions(iPermission) {
    override fun getPermissions() = ArrayList<String>().apply {
        iPermission.getPermissions().forEach { add(it) }
        add(ACCESS_COARSE_LOCATION)
        add(ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(ACCESS_BACKGROUND_LOCATION)
    }
}
