/*
 * Holds the login result and stores it in a private SharedPreferences file named by the app_name
 * string. saveShared writes the seller fields and token under fixed keys. getSavedShared reads
 * them back and treats an empty token as no session, which makes isLoggedIn depend only on the
 * token. logout wipes the file, so later reads return null.
 */
package com.privelio.wasamasellerapp.BaseAPI.models

import android.content.Context
import com.privelio.wasamasellerapp.R
import com.privelio.wasamasellerapp.models.SellerModel

data class LoginResponseModel(var seller: SellerModel, var token: String) {
    fun saveShared(context: Context) {
        val shared = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
        val editor = shared.edit()
        editor.putString("id", seller.id)
        editor.putString("name", seller.name)
        editor.putString("username", seller.username)
        editor.putString("email", seller.email)
        editor.putString("mobile", seller.mobile)
        editor.putString("phone", seller.phone)
        editor.putString("companyId", seller.companyId)
        editor.putString("token", token)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getSavedShared already sees the new values.
        editor.apply()
    }

    companion object {
        fun isLoggedIn(context: Context): Boolean {
            return getSavedShared(context) != null
        }

        fun getSavedShared(context: Context): LoginResponseModel? {
            val shared = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            val id = shared.getString("id", "") ?: ""
            val token = shared.getString("token", "") ?: ""
            val username = shared.getString("username", "") ?: ""
            val mobile = shared.getString("mobile", "") ?: ""
            val phone = shared.getString("phone", "") ?: ""
            val name = shared.getString("name", "") ?: ""
            val email = shared.getString("email", "") ?: ""
            val companyId = shared.getString("companyId", "") ?: ""
            // Keys that are absent, as after logout or before any login, read as "", so an empty
            // token means no session even if other fields remain.
            if (token.isEmpty()) {
                return null
            }
            // The arguments are positional, so their order must match SellerModel's constructor
            // parameters.
            return LoginResponseModel(SellerModel(id, name, username, email, mobile, phone, companyId), token)
        }

        fun logout(context: Context) {
            val shared = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            val editor = shared.edit()
            // clear removes every key in this preferences file, not only the ones saveShared
            // wrote.
            editor.clear()
            editor.apply()
        }
    }
}
