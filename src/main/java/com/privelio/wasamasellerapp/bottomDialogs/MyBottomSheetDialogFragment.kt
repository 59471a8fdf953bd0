/*
 * Lets the app's bottom sheets be shown with just a FragmentManager, using the fragment's current
 * tag.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class MyBottomSheetDialogFragment:BottomSheetDialogFragment() {
    open fun show(manager: FragmentManager) {
        super.show(manager, tag)
    }

}
