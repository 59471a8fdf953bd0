/*
 * Shows a work period passed in through the "start" and "end" intent extras and saves it, with a
 * typed note, for the logged-in seller. Tapping save builds a WorkingModel, shows the loading
 * sheet and posts the model asynchronously. The callback dismisses the sheet and then either moves
 * to MainActivity or asks the user to try again.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import com.privelio.wasamasellerapp.models.WorkingModel
import kotlinx.android.synthetic.main.activity_add_working.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddWorkingActivity : AppCompatActivity() {
    var startDateTime: String = ""
    var endDateTime: String = ""
    lateinit var loginResponseModel: LoginResponseModel
    lateinit var loadingBottomFragment: LoadingBottomFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_working)

        // The non-null assertion throws if no login is stored, and the seller id from this model
        // is needed when saving.
        loginResponseModel = LoginResponseModel.getSavedShared(this)!!
        loadingBottomFragment = LoadingBottomFragment()


        // Callers must pass both extras as a date part and a time part separated by a space,
        // because the get(1) calls below need that second part.
        startDateTime = intent.getStringExtra("start") ?: ""
        endDateTime = intent.getStringExtra("end") ?: ""

        // date and time parts are separated by a space
        dateTV.text = startDateTime.split(' ').get(0)
        durationTV.text = Statics.calculateDuration(startDateTime,endDateTime)
        startTV.text = startDateTime.split(' ').get(1)
        endTV.text = endDateTime.split(' ').get(1)

        saveCV.setOnClickListener {

            Log.e("working",startDateTime+" - "+endDateTime+" - "+noteET.text)

            // The id is null because this is a new record, and the note text is read when save is
            // tapped.
            var workingModel = WorkingModel(
                id = null,
                startDateTime = startDateTime,
                endDateTime = endDateTime,
                note = "${noteET.text}",
                sellerId = loginResponseModel.seller.id
            )

            // The same sheet instance is shown for each save and dismissed in every callback
            // branch, so it closes on success, on an HTTP error and on a network failure.
            loadingBottomFragment.show(supportFragmentManager)
            ApiInterface.getApiInterface().addSellerWork(workingModel)
                .enqueue(object : Callback<WorkingModel> {
                    override fun onResponse(
                        call: Call<WorkingModel>,
                        response: Response<WorkingModel>
                    ) {
                        loadingBottomFragment.dismiss()
                        if(response.isSuccessful){
                            Toast.makeText(this@AddWorkingActivity,getString(R.string.added_successfully),Toast.LENGTH_SHORT).show()
                            Statics.startTopActivity(this@AddWorkingActivity,MainActivity::class.java)
                        }else{
                            Toast.makeText(this@AddWorkingActivity,getString(R.string.try_again),Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<WorkingModel>, t: Throwable) {
                        loadingBottomFragment.dismiss()
                        Log.e("add_work","${t.message}")
                        Toast.makeText(this@AddWorkingActivity,getString(R.string.try_again),Toast.LENGTH_SHORT).show()
                    }
                })

        }
    }

    override fun onBackPressed() {

        // Confirming opens MainActivity and finishes this screen, dropping the unsaved entry.
        // Cancelling only closes the sheet.
        ConfirmBottomFragment(getString(R.string.confirm), getString(R.string.lost_error), {
            it.dismiss()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, {
            it.dismiss()
        }).show(supportFragmentManager)
    }
}
