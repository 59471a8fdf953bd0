/*
 * Picks the first screen at launch. With no saved login, it waits Statics.Time.SECOND and then
 * opens LoginActivity. Otherwise it asks the server to check the saved seller id: a successful
 * response opens MainActivity, while any other response logs out and opens LoginActivity. Each of
 * these paths finishes the launcher, so back does not return to it. A network failure instead
 * shows a sheet to retry the check or close.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        startApp()
    }

    private fun startApp() {
        if (!LoginResponseModel.isLoggedIn(this)) {
            // The delayed post keeps the launcher visible for a moment before the login screen
            // replaces it and finish removes the launcher from the back stack.
            Handler().postDelayed({
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }, Statics.Time.SECOND)
        } else {
            checkSeller()
        }
    }

    private fun checkSeller() {
        // Falls back to an empty id when no seller is saved, and still sends the check.
        val sellerId = LoginResponseModel.getSavedShared(this)?.seller?.id ?: ""
        ApiInterface
            .getApiInterface()
            .checkSeller(
                id = sellerId
            )
            .enqueue(object : Callback<MessageModel> {
                override fun onResponse(
                    call: Call<MessageModel>,
                    response: Response<MessageModel>
                ) {
                    if(response.isSuccessful) {
                        startActivity(Intent(this@LauncherActivity, MainActivity::class.java))
                    } else {
                        // A rejected check drops the saved login before going to the login screen,
                        // so the user must sign in again.
                        LoginResponseModel.logout(this@LauncherActivity)
                        startActivity(Intent(this@LauncherActivity, LoginActivity::class.java))
                    }

                    // Runs after both branches, so the launcher closes whichever screen was
                    // opened.
                    finish()
                }

                override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                    // A network failure offers a retry of the check, or closes the app.
                    Log.e("check", t.message.toString())
                    ConfirmBottomFragment(getString(R.string.retry), getString(R.string.something_wrong),
                        { it.dismiss(); checkSeller() }, { it.dismiss(); finish() }).show(supportFragmentManager)
                }

            })
    }

}
