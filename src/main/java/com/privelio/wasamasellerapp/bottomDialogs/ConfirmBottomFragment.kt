/*
 * Shows a yes/no bottom sheet with a confirm label and message from the constructor. Neither
 * button closes the sheet by itself: each passes the sheet to its listener, which decides whether
 * to dismiss it.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.R

class ConfirmBottomFragment(
    private val confirmButton: String,
    private val message: String,
    private val confirmListener: (dialog: ConfirmBottomFragment) -> Unit,
    private val cancelListener: (dialog: ConfirmBottomFragment) -> Unit
) : MyBottomSheetDialogFragment() {
    /**
     * The framework re-creates a showing sheet through this after a rotation or a process restore.
     * The texts and listeners went with the old instance, so the re-created sheet closes at once.
     */
    constructor() : this("", "", {}, {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state only occurs for the re-created instance described above.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.bottom_sheet_confirm, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside taps are ignored, so only the two buttons can end the sheet.
        setCancelable(false)

        requireView().findViewById<AppCompatTextView>(R.id.confirmTV).text = confirmButton
        requireView().findViewById<TextView>(R.id.messageTV).text = message

        requireView().findViewById<CardView>(R.id.confirmCV).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Passes the sheet itself so the listener can call dismiss on it.
                confirmListener(this@ConfirmBottomFragment)
            }
        })

        requireView().findViewById<CardView>(R.id.cancelCV).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                cancelListener(this@ConfirmBottomFragment)
            }
        })

    }


}
