/*
 * Main seller screen: it shows a live day, date and clock, lists the tasks fetched for a chosen
 * date, and lets the seller start or finish a working session. onCreate reads the saved login and
 * wires up navigation and click listeners, then onResume syncs the start/finish cards and loads
 * tasks. Starting a session first passes a location-permission check through IPermission, whose
 * system answer comes back via onRequestPermissionsResult. Both start and finish go through
 * working(), which reports the seller's isActive flag to the server before StartWorkingService is
 * started or stopped. The login model, the loading sheet and the clock handler are shared across
 * these paths.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import com.privelio.wasamasellerapp.BaseAPI.models.TasksVisitsModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.MyVisitsBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.SettingsBottomFragment
import com.privelio.wasamasellerapp.permissions.BasePermissions
import com.privelio.wasamasellerapp.permissions.IPermission
import com.privelio.wasamasellerapp.permissions.LocationPermission
import com.privelio.wasamasellerapp.services.StartWorkingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(),View.OnClickListener {
    /**
     * Replaced on every start-working tap; onRequestPermissionsResult forwards results to
     * whichever instance was created last.
     */
    private lateinit var iPermission: IPermission
    /**
     * One loading sheet is reused by every working() call: shown before the request and dismissed
     * in both callbacks.
     */
    private lateinit var loadingBottomFragment: LoadingBottomFragment
    /**
     * Loaded once in onCreate; its seller id filters the task query, and its seller object is
     * changed and sent by working().
     */
    private lateinit var loginResponseModel: LoginResponseModel
    /**
     * Carries the once-per-second clock refresh posted by setupDateTime; onDestroy clears
     * everything pending on it.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loadingBottomFragment = LoadingBottomFragment()
        // Requires a login to have been saved before this screen opens; a null result throws here.
        loginResponseModel = LoginResponseModel.getSavedShared(this)!!
        // This label's text is also the query state: getTasks sends it as the date, and the date
        // picker in onClick overwrites it.
        findViewById<TextView>(R.id.visitsDateTV).text = Statics.getCurrentDate()
        findViewById<BottomNavigationView>(R.id.mainBNV).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.menu_add -> {
                    startActivity(Intent(this, AddCustomerActivity::class.java))
                }
                R.id.menu_customers -> {
                    startActivity(Intent(this, CustomersActivity::class.java))

                }
                R.id.menu_map -> {
                    startActivity(Intent(this, MapsActivity::class.java))

                }
                R.id.menu_settings -> {
                    SettingsBottomFragment().show(supportFragmentManager)
                }
                R.id.menu_visits -> {
                    MyVisitsBottomFragment().show(supportFragmentManager)
                }
            }
            // Returning true for every item, including unmatched ids, lets the bar show the tapped
            // item as selected.
            return@setOnNavigationItemSelectedListener true
        }
        // Starts the self-rescheduling clock loop; it keeps running until onDestroy.
        setupDateTime()
        setupWorkingListeners()
        // Only wires the list and listeners; the first load happens in onResume, which always
        // follows onCreate.
        setupCustomersVisit()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on return from the screens opened by the bottom bar, so the cards and
        // task list are refreshed each time.
        setupService()
        getTasks()
    }

    private fun setupCustomersVisit() {
        findViewById<RecyclerView>(R.id.customersVisitsRV).layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        // Pull-to-refresh reuses getTasks; both of its callbacks switch the refreshing spinner
        // off.
        findViewById<SwipeRefreshLayout>(R.id.mainSRL).setOnRefreshListener {
            getTasks()
        }
        findViewById<TextView>(R.id.visitsDateTV).setOnClickListener(this)
    }

    /**
     * Hides the empty label and list, then shows the progress bar while the request runs. The
     * callbacks then show exactly one outcome: the empty label, the filled list, or a retry sheet
     * that calls getTasks again.
     */
    fun getTasks() {
        findViewById<TextView>(R.id.noTV).visibility=View.GONE
        findViewById<RecyclerView>(R.id.customersVisitsRV).visibility=View.GONE
        findViewById<ProgressBar>(R.id.visitsPB).visibility=View.VISIBLE
        ApiInterface.getApiInterface().getTasks(findViewById<TextView>(R.id.visitsDateTV).text.toString(),loginResponseModel.seller.id)
            .enqueue(object : Callback<TasksVisitsModel> {
                override fun onResponse(
                    call: Call<TasksVisitsModel>,
                    response: Response<TasksVisitsModel>
                ) {
                    // Any exception raised while updating views here is caught and discarded, so a
                    // late response cannot crash the callback.
                    try {
                        findViewById<ProgressBar>(R.id.visitsPB).visibility = View.GONE
                        findViewById<SwipeRefreshLayout>(R.id.mainSRL).isRefreshing =
                            false
                        if (response.isSuccessful) {
                            // A null body or a null task list is treated like an empty list and
                            // shows the empty label.
                            val tasks = response.body()?.tasks ?: ArrayList()
                            if (tasks.isEmpty()) {
                                findViewById<TextView>(R.id.noTV).visibility =
                                    View.VISIBLE
                                findViewById<RecyclerView>(R.id.customersVisitsRV).visibility =
                                    View.GONE
                            } else {
                                findViewById<TextView>(R.id.noTV).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.customersVisitsRV)
                                    .visibility = View.VISIBLE
                                // Each successful load builds a fresh adapter, replacing the
                                // previous list entirely instead of merging.
                                findViewById<RecyclerView>(R.id.customersVisitsRV)
                                    .adapter=TasksAdapter(this@MainActivity,tasks)
                            }
                        } else {
                            // Non-2xx response: retry dismisses the sheet and reloads; the other
                            // button only dismisses it.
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
                    }catch (e:Exception){
                    }
                }

                // Network or parsing failure follows the same retry flow as an error response,
                // with the cause logged first.
                override fun onFailure(call: Call<TasksVisitsModel>, t: Throwable) {
                    try {
                        findViewById<ProgressBar>(R.id.visitsPB).visibility = View.GONE
                        findViewById<SwipeRefreshLayout>(R.id.mainSRL).isRefreshing =
                            false
                        Log.e("tasks", t.message.toString())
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
                    }catch (e:Exception){
                    }
                }

            })
    }

    /**
     * Shows exactly one of the two cards, based on StartWorkingService.isRunning, which this
     * screen sets only after a successful working() call.
     */
    fun setupService(){
        if (StartWorkingService.isRunning) {
            findViewById<CardView>(R.id.startWorkingCV).visibility = View.GONE
            findViewById<CardView>(R.id.finishWorkingCV).visibility = View.VISIBLE
        } else {
            findViewById<CardView>(R.id.startWorkingCV).visibility = View.VISIBLE
            findViewById<CardView>(R.id.finishWorkingCV).visibility = View.GONE
        }
    }

    private fun setupWorkingListeners() {
        findViewById<CardView>(R.id.startWorkingCV).setOnClickListener(this)
        findViewById<CardView>(R.id.finishWorkingCV).setOnClickListener(this)
    }

    private fun setupDateTime() {
        // Calendar.DAY_OF_WEEK runs 1..7 starting at Sunday. For example, a Wednesday yields 4 and
        // shows the wednesday string; any other value shows the error string.
        when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            1 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.sunday)
            }
            2 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.monday)
            }
            3 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.tuesday)
            }
            4 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.wednesday)
            }
            5 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.thursday)
            }
            6 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.friday)

            }
            7 -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.saturday)
            }
            else -> {
                findViewById<AppCompatTextView>(R.id.dayTV).text = getString(R.string.error)
            }
        }
        findViewById<AppCompatTextView>(R.id.dateTV).text = Statics.getCurrentDate()
        findViewById<AppCompatTextView>(R.id.timeTV).text = Statics.getCurrentTime()
        // Refresh the shown day, date and time every second, until onDestroy
        handler.postDelayed({ setupDateTime() }, Statics.Time.SECOND)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending clock refresh so the loop stops with the activity instead of posting
        // to a destroyed screen.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Handles the three views that register this activity as their listener: the start card, the
     * finish card and the date label.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.startWorkingCV) {
            // The granted action reports isActive=true, then starts the service, sets the flag and
            // swaps the cards. The denied action offers a retry that runs the same permission
            // check again.
            iPermission = LocationPermission(BasePermissions(this,
                {
                    working(true) {
                        startService(Intent(this, StartWorkingService::class.java))
                        StartWorkingService.isRunning = true
                        setupService()
                    }
                },
                {
                    ConfirmBottomFragment(
                        getString(R.string.retry),
                        getString(R.string.permission_required),
                        {
                            it.dismiss()
                            iPermission.checkThenAction()
                        },
                        {
                            it.dismiss()
                            Toast.makeText(
                                this,
                                getString(R.string.permission_required),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    ).show(supportFragmentManager)
                }))
            // If the system must ask the user, the answer arrives in onRequestPermissionsResult,
            // which passes it to this same iPermission.
            iPermission.checkThenAction()
        } else if (v?.id == R.id.finishWorkingCV) {
            // Finishing needs no permission. The server is told first, and the service is stopped
            // only if that request succeeds.
            working(false)
            {
                stopService(Intent(this, StartWorkingService::class.java))
                StartWorkingService.isRunning = false
                setupService()
            }
        } else if (v?.id == R.id.visitsDateTV) {
            // The picked date string replaces the label text, and tasks are reloaded for it.
            Statics.getDate(this) {
                findViewById<TextView>(R.id.visitsDateTV).text = it
                getTasks()
            }
        }
    }

    /**
     * Shows the loading sheet and sets isActive on the shared seller before sending the whole
     * seller via updateProfile. workingFunction runs only on a 2xx response; otherwise a toast
     * appears. The local isActive keeps the new value either way. Example: finish sets
     * isActive=false, and a 200 reply stops the service, clears isRunning and brings back the
     * start card.
     */
    fun working(isActive: Boolean, workingFunction: () -> Unit) {
        loadingBottomFragment.show(supportFragmentManager)
        loginResponseModel.seller.isActive = isActive
        ApiInterface.getApiInterface().updateProfile(loginResponseModel.seller)
            .enqueue(object : Callback<MessageModel> {
                override fun onResponse(
                    call: Call<MessageModel>,
                    response: Response<MessageModel>
                ) {
                    loadingBottomFragment.dismiss()
                    if (response.isSuccessful) {
                        workingFunction()
                    } else {
                        Toast.makeText(this@MainActivity, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                    loadingBottomFragment.dismiss()
                    Log.e("working", t.message.toString())
                    Toast.makeText(this@MainActivity, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                }

            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result on so the permission object can run its granted or denied action.
        iPermission.checkResult(requestCode,permissions,grantResults)
    }

}
