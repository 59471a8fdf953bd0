/*
 * Adds the camera permission after the wrapped object's list and reuses that object's activity and
 * callbacks.
 */
package com.privelio.wasamasellerapp.permissions

class CameraPermission(private val iPermission: IPermission) : MultiPermissions(iPermission) {
    override fun getPermissions() = ArrayList<String>().apply {
        iPermission.getPermissions().forEach { add(it) }
        add(CAMERA)
    }
}
