/*
 * Inflates the loading layout for a bottom sheet and stops the user from dismissing it each time
 * its view is created.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privelio.wasamasellerapp.R

/**
 * A progress sheet shown while a request runs. The user cannot cancel it; the screen that showed
 * it dismisses it when the answer arrives, and may show the same instance again later.
 */
class LoadingBottomFragment : MyBottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set here rather than once, so it applies again whenever the reused instance is shown and
        // its view is rebuilt.
        isCancelable = false
        return inflater.inflate(R.layout.bottom_sheet_loading, container, false)
    }
}
