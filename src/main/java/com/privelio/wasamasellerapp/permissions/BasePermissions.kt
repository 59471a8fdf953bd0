/*
 * Root of a permission chain: it requests nothing and only carries the activity and its callbacks.
 */
package com.privelio.wasamasellerapp.permissions

import android.app.Activity

class BasePermissions (activity: Activity, allow: () -> Unit, deny: () -> Unit = {}) : IPermission(activity, allow, deny) {
    override fun getPermissions() = ArrayList<String>()
}
