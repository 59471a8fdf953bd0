/*
 * Lets the seller edit their name, mobile and email in a bottom sheet filled from the saved login.
 * Save trims the inputs and checks the name. It then writes the values into the in-memory login
 * model and sends the seller to the server. Only a successful reply writes the model back to
 * storage and closes the sheet. After a failure, the edits stay in memory but not in storage.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import com.privelio.wasamasellerapp.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileBottomFragment : MyBottomSheetDialogFragment() {
    /**
     * Loaded by setupData and shared by the form, the save click and updateRequest.
     */
    private lateinit var loginResponseModel: LoginResponseModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.bottom_sheet_edit_seller, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first so the lateinit model exists before any save tap uses it.
        setupData()

        requireView().findViewById<CardView>(R.id.saveCV).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                var name = requireView().findViewById<AppCompatEditText>(R.id.nameET).text.toString().trim()
                var mobile = requireView().findViewById<AppCompatEditText>(R.id.mobileET).text.toString().trim()
                var email = requireView().findViewById<AppCompatEditText>(R.id.emailET).text.toString().trim()
                // Only the name is checked: 3 or more trimmed characters. For example, "Al" is
                // rejected. Mobile and email are taken as typed, even when empty.
                if (name.length < 3){
                    Toast.makeText(context,getString(R.string.name_error),Toast.LENGTH_SHORT).show()
                }else{
                    // The seller object is changed in place before the request, so updateRequest
                    // sends these new values.
                    loginResponseModel.seller.name = name
                    loginResponseModel.seller.mobile = mobile
                    loginResponseModel.seller.email = email
                    updateRequest()
                }

            }

        })

    }

    /**
     * Sends the already edited seller, with a loading sheet that both callbacks dismiss.
     */
    private fun updateRequest() {
        var loadingBottomFragment = LoadingBottomFragment()
        loadingBottomFragment.show(childFragmentManager)
        var apiInterface = ApiInterface.getApiInterface()
        apiInterface.updateProfile(loginResponseModel.seller).enqueue(object :Callback<MessageModel>{
            override fun onResponse(call: Call<MessageModel>, response: Response<MessageModel>) {
                loadingBottomFragment.dismiss()
                if (response.isSuccessful){
                    // Storage is updated only after the server accepts, so the saved copy never
                    // holds rejected edits.
                    loginResponseModel.saveShared(context!!)
                    Toast.makeText(context,getString(R.string.updated_successfully),Toast.LENGTH_SHORT).show()
                    dismiss()
                }else{
                    // The sheet stays open with the edits, so another tap resends them.
                    Toast.makeText(context,getString(R.string.try_again),Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                loadingBottomFragment.dismiss()
                Log.e("update",t.message.toString())
                Toast.makeText(context,getString(R.string.try_again),Toast.LENGTH_SHORT).show()
            }

        })

    }

    /**
     * Reads the stored login again each time the view is created, so a new sheet starts from the
     * saved values.
     */
    private fun setupData() {
        loginResponseModel = LoginResponseModel.getSavedShared(context!!)!!

        // The username is only displayed; save never changes it.
        requireView().findViewById<TextView>(R.id.usernameTV).setText(loginResponseModel.seller.username)
        requireView().findViewById<AppCompatEditText>(R.id.nameET).setText(loginResponseModel.seller.name)
        requireView().findViewById<AppCompatEditText>(R.id.mobileET).setText(loginResponseModel.seller.mobile)
        requireView().findViewById<AppCompatEditText>(R.id.emailET).setText(loginResponseModel.seller.email)

    }
}
