/*
 * Adds read and write storage after the wrapped object's list. Wrappers stack, e.g.
 * StoragePermission(CameraPermission(BasePermissions(...))).
 */
package com.privelio.wasamasellerapp.permissions

class StoragePermission (private val iPermission: IPermission) : MultiPermissions(iPermission) {
    override fun getPermissions() = ArrayList<String>().apply {
        iPermission.getPermissions().forEach { add(it) }
        add(READ_STORAGE)
        add(WRITE_STORAGE)
    }
}
