/*
 * Callback for a ConfirmBottomFragment that closes the sheet and then asks the activity held by
 * the given TasksCallback to fetch tasks again.
 */
package com.privelio.wasamasellerapp

import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment

class ConfirmFailureReload(private val tasksCallback: TasksCallback) : (ConfirmBottomFragment) -> Unit {
    override fun invoke(confirmBottomFragment: ConfirmBottomFragment) {
        confirmBottomFragment.dismiss()
        tasksCallback.activity.getTasks()
    }

}
