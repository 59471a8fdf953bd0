/*
 * Singleton callback for a ConfirmBottomFragment that only closes the sheet when invoked.
 */
package com.privelio.wasamasellerapp

import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment

object ConfirmFailureDismiss : (ConfirmBottomFragment) -> Unit {

    override fun invoke(confirmBottomFragment: ConfirmBottomFragment) {
        confirmBottomFragment.dismiss()
    }


}
