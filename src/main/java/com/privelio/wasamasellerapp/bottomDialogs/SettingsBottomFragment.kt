/*
 * Shows a bottom sheet of account settings for the logged-in seller, filling in the username from
 * the seller saved with the login response. One onClick handles every tappable view and tells them
 * apart by id. Each card opens its own sub-sheet as a child of this fragment. Logout clears the
 * saved login, starts LoginActivity and finishes the host activity. Views are looked up only in
 * onViewCreated, after the layout is inflated.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.LoginActivity
import com.privelio.wasamasellerapp.R
import com.privelio.wasamasellerapp.models.SellerModel

class SettingsBottomFragment : MyBottomSheetDialogFragment(), View.OnClickListener {

    private lateinit var sellerModel: SellerModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_sheet_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This throws if no login response is saved or if it has no seller, so the sheet must only
        // be opened while a seller is saved.
        sellerModel = LoginResponseModel.getSavedShared(context!!)?.seller!!

        val usernameTV = requireView().findViewById<TextView>(R.id.usernameTV)
        usernameTV.text = sellerModel.username

        // All four views share this fragment as their listener.
        requireView().findViewById<CardView>(R.id.editProfileCV).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.changePasswordCV).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.myTimeCV).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.logoutTV).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or an unlisted id matches no branch, so nothing happens.
        when(v?.id) {
            R.id.editProfileCV -> {
                val editProfileBottomFragment = EditProfileBottomFragment()
                // Using childFragmentManager ties the sub-sheet to this sheet's lifecycle.
                editProfileBottomFragment.show(childFragmentManager)
            }
            R.id.changePasswordCV -> {
                val changePasswordBottomFragment = ChangePasswordBottomFragment()
                changePasswordBottomFragment.show(childFragmentManager)
            }
            R.id.myTimeCV -> {
                val myTimeBottomFragment = MyTimeBottomFragment()
                myTimeBottomFragment.show(childFragmentManager)
            }
            R.id.logoutTV -> {
                // The saved login is cleared before the login screen starts. Finishing the
                // activity keeps Back from returning to the logged-in screens.
                LoginResponseModel.logout(context!!)
                val intent = Intent(context!!, LoginActivity::class.java)
                startActivity(intent)
                activity?.finish()
            }
        }
    }
}
