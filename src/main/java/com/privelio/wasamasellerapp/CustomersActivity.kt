/*
 * Lists the seller's customers for the current date, taken from that day's tasks, and filters them
 * live by the search box. Each onResume calls getTasks, which shows a loading sheet and fetches
 * today's tasks for the saved seller. It then rebuilds the customers list from each task's
 * customer and calls filterCustomers to redraw the view. getTasks replaces the customers list and
 * filterCustomers only reads it, so every text change filters the last fetched list. A failed
 * request offers a retry sheet that calls getTasks again.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.TaskModel
import com.privelio.wasamasellerapp.BaseAPI.models.TasksVisitsModel
import com.privelio.wasamasellerapp.Statics.Keyboard
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
import kotlinx.android.synthetic.main.activity_customers.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomersActivity : AppCompatActivity() {
    private lateinit var loadingBottomFragment: LoadingBottomFragment
    private lateinit var loginResponseModel: LoginResponseModel
    /**
     * Holds one entry per fetched task, so a customer with several tasks today appears once per
     * task; it is filled only in getTasks.
     */
    var customers = ArrayList<CustomerModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customers)

        loadingBottomFragment = LoadingBottomFragment()
        // Requires a saved login: when getSavedShared returns null, the !! throws and the screen
        // fails in onCreate.
        loginResponseModel = LoginResponseModel.getSavedShared(this)!!

        searchET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including the setText("") in onBackPressed, so clearing the
                // box at once brings back every customer that matches an empty search.
                filterCustomers()
            }
        })

        searchET.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                Keyboard.hideKeyboard(this@CustomersActivity)
            }
            // Returning true consumes every editor action, but only the search action hides the
            // keyboard.
            return@setOnEditorActionListener true
        }

        customersRV.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate reloads the list each time the screen returns to
        // the foreground, for example after closing the details screen.
        getTasks()
    }

    /**
     * Copies the customers whose search accepts the current text into a new list. With 5 customers
     * and 2 matches, the list shows 2 rows; with 0 matches, it hides the list and shows noTV.
     */
    fun filterCustomers() {
        val search = searchET.text.toString()
        val temp = ArrayList<CustomerModel>()

        for (cust in customers) {
            if (cust.search(search)) {
                temp.add(cust)
            }
        }

        if (temp.isEmpty()) {
            noTV.visibility = View.VISIBLE
            customersRV.visibility = View.GONE
        } else {
            noTV.visibility = View.GONE
            customersRV.visibility = View.VISIBLE
            // Builds a new adapter on each call instead of updating the old one. Each row tap
            // starts CustomerDetailsActivity with the tapped customer under the "item" extra.
            customersRV.adapter =
                CustomersAdapter(this, temp) {
                    startActivity(
                        Intent(this@CustomersActivity, CustomerDetailsActivity::class.java)
                            .putExtra("item", it)
                    )
                }
        }
    }

    fun getTasks() {
        loadingBottomFragment.show(supportFragmentManager)
        ApiInterface.getApiInterface().getTasks(Statics.getCurrentDate(), loginResponseModel.seller.id)
            .enqueue(object : Callback<TasksVisitsModel> {
                override fun onResponse(
                    call: Call<TasksVisitsModel>,
                    response: Response<TasksVisitsModel>
                ) {
                    loadingBottomFragment.dismiss()
                    if (response.isSuccessful) {
                        // Clearing first keeps repeated resumes from stacking the same tasks'
                        // customers onto the previous fetch.
                        customers.clear()
                        // A null body counts as no tasks, which leaves the list empty and shows
                        // noTV.
                        for (task in response.body()?.tasks ?: ArrayList<TaskModel>()) {
                            // Any task without a customer makes the !! throw inside the callback.
                            customers.add(task.customer!!)
                        }
                        filterCustomers()
                    } else {
                        // Retry closes the sheet and runs getTasks again, showing the loading
                        // sheet anew. The other button only closes it and leaves the previously
                        // shown list in place.
                        ConfirmBottomFragment(
                            getString(R.string.retry),
                            getString(R.string.something_wrong),
                            {
                                it.dismiss()
                                getTasks()
                            },
                            {
                                it.dismiss()
                            }
                        ).show(supportFragmentManager)
                    }
                }

                override fun onFailure(call: Call<TasksVisitsModel>, t: Throwable) {
                    loadingBottomFragment.dismiss()
                    Log.e("tasks", t.message.toString())
                    // Same retry sheet as for an unsuccessful response, reached when the call did
                    // not complete at all.
                    ConfirmBottomFragment(
                        getString(R.string.retry),
                        getString(R.string.something_wrong),
                        {
                            it.dismiss()
                            getTasks()
                        },
                        {
                            it.dismiss()
                        }
                    ).show(supportFragmentManager)
                }
            })
    }

    override fun onBackPressed() {
        // A non-empty search is cleared first instead of leaving the screen
        if (searchET.text.toString().isNotEmpty()) {
            searchET.setText("")
            return
        }
        super.onBackPressed()
    }
}
