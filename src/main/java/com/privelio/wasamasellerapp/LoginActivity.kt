/*
 * Checks the username and password typed on the login screen and, if both pass, sends them through
 * the Retrofit login call while a loading bottom sheet is shown. A successful response goes to
 * saveShared on the response model. MainActivity is then started and this activity finished. Error
 * codes are mapped to different toasts, and the loading sheet is dismissed on every outcome.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginBodyModel
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<CardView>(R.id.loginCV).setOnClickListener {
            val userNameET = findViewById<AppCompatEditText>(R.id.usernameET)
            val username = userNameET.text.toString().trim()
            val passwordET = findViewById<AppCompatEditText>(R.id.passwordET)
            val password = passwordET.text.toString().trim()
            // The checks run in order and stop at the first failure: "abc" fails the '@' check,
            // and "a@b" with a 7-character password fails the length check. Both values are
            // trimmed first, so leading or trailing spaces do not count toward the 8 characters.
            if (!username.contains('@')) {
                Toast.makeText(this, getString(R.string.username_error), Toast.LENGTH_SHORT).show()
            } else if (password.length < 8) {
                Toast.makeText(this, getString(R.string.password_error), Toast.LENGTH_SHORT).show()
            } else loginRequest(LoginBodyModel(username, password))
        }
    }

    /**
     * The loading sheet is shown before enqueueing so it covers the whole request; enqueue runs
     * the call asynchronously, and Retrofit then invokes either onResponse or onFailure.
     */
    private fun loginRequest(loginBodyModel: LoginBodyModel) {
        val loadingBottomDialog = LoadingBottomFragment()
        loadingBottomDialog.show(supportFragmentManager)
        ApiInterface.getApiInterface().login(loginBodyModel).enqueue(object : Callback<LoginResponseModel> {
            override fun onResponse(
                call: Call<LoginResponseModel>,
                response: Response<LoginResponseModel>
            ) {
                Log.e("data", response.body().toString())
                if (response.isSuccessful) {
                    // If the body is null nothing is saved, yet the user is still moved on to
                    // MainActivity.
                    response.body()?.saveShared(this@LoginActivity)
                    Toast.makeText(this@LoginActivity, getString(R.string.welcome), Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    // Only 400 and 401 get specific messages; any other non-2xx code, such as 500,
                    // falls through to the generic retry message.
                    when (response.code()) {
                        400 -> Toast.makeText(this@LoginActivity, getString(R.string.incorrect_username), Toast.LENGTH_SHORT).show()
                        401 -> Toast.makeText(this@LoginActivity, getString(R.string.incorrect_password), Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(this@LoginActivity, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                    }
                }
                loadingBottomDialog.dismiss()
            }

            override fun onFailure(call: Call<LoginResponseModel>, t: Throwable) {
                Log.e("login", t.message.toString())
                Toast.makeText(this@LoginActivity, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                loadingBottomDialog.dismiss()
            }
        })
    }
}
