/*
 * Shows a two-button sheet once MapsActivity is refused location permission; each button dismisses
 * the sheet before acting, with retry re-running the activity's permission check and cancel
 * finishing the activity.
 */
package com.privelio.wasamasellerapp

import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment

/**
 * Runs when the map screen is refused location permission: retry asks again, cancel closes the
 * screen.
 */
class StartActionDenied(private val activity: MapsActivity) : () -> Unit {
    override fun invoke() {
        ConfirmBottomFragment(
            activity.getString(R.string.retry),
            activity.getString(R.string.permission_required),
            {
                it.dismiss()
                activity.iPermission.checkThenAction()
            },
            {
                it.dismiss()
                activity.finish()
            }
        ).show(activity.supportFragmentManager)
    }
}
