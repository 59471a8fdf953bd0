/*
 * Lets the logged-in seller change their password from a bottom sheet. A tap on the change button
 * reads both fields, checks their length, then shows a loading sheet and sends both passwords with
 * the saved seller id to the server. The reply always closes the loading sheet and then shows a
 * toast for success, for a 401 or for anything else. Only success closes this sheet, so the seller
 * can retry after an error.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.ChangePasswordModel
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import com.privelio.wasamasellerapp.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordBottomFragment : MyBottomSheetDialogFragment() {
    /**
     * Filled in onViewCreated from the saved login; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var loginResponseModel: LoginResponseModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.bottom_sheet_change_password, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if no login is saved or the fragment has no context, so this sheet is only usable
        // after login.
        loginResponseModel = LoginResponseModel.getSavedShared(context!!)!!
        requireView().findViewById<CardView>(R.id.changeCV).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var currentPassword = requireView().findViewById<AppCompatEditText>(R.id.currentPasswordET).text.toString().trim()
                var newPassword = requireView().findViewById<AppCompatEditText>(R.id.newPasswordET).text.toString().trim()
                // Both trimmed values need at least 8 characters. For example, a 7-character
                // current password shows the error and no request is sent.
                if (currentPassword.length < 8 || newPassword.length < 8){
                    Toast.makeText(context,getString(R.string.password_error),Toast.LENGTH_SHORT).show()
                }else{
                    var loadingBottomFragment = LoadingBottomFragment()
                    // Shown in this fragment's child manager; both callbacks below dismiss it
                    // before any toast.
                    loadingBottomFragment.show(childFragmentManager)
                    ApiInterface.getApiInterface().changePassword(ChangePasswordModel(currentPassword,newPassword,loginResponseModel.seller.id)).enqueue(object :Callback<MessageModel>{
                        override fun onResponse(call: Call<MessageModel>, response: Response<MessageModel>) {
                            loadingBottomFragment.dismiss()
                            if (response.isSuccessful){
                                Toast.makeText(context,getString(R.string.password_changed),Toast.LENGTH_SHORT).show()
                                dismiss()
                            }else if (response.code() == 401){
                                Toast.makeText(context,getString(R.string.incorrect_password),Toast.LENGTH_SHORT).show()
                            } else{
                                Toast.makeText(context,getString(R.string.try_again),Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Runs when no usable response arrived, for example a network error; the
                        // sheet stays open.
                        override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                            Log.e("login",t.message.toString())
                            loadingBottomFragment.dismiss()
                            Toast.makeText(context,getString(R.string.try_again),Toast.LENGTH_SHORT).show()
                        }

                    })
                }

            }

        })

    }


}
