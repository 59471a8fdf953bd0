/*
 * Handles the answer to the map screen's tasks request. Either outcome first dismisses the
 * activity's loading sheet. A successful answer appends each task's customer to activity.customers
 * and each visit's customer to activity.doneCustomers, then calls filterCustomers. An error status
 * or a transport failure instead shows a retry sheet whose actions are built from this callback.
 */
package com.privelio.wasamasellerapp

import android.util.Log
import com.privelio.wasamasellerapp.BaseAPI.models.TasksVisitsModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the map screen's tasks: the tasks' customers become its customers and the visits'
 * customers its visited ones. An error status or a failure offers a retry that reloads.
 */
class TasksCallback(val activity: MapsActivity) : Callback<TasksVisitsModel> {
    override fun onResponse(call: Call<TasksVisitsModel>, response: Response<TasksVisitsModel>) {
        activity.loadingBottomFragment.dismiss()
        if (response.isSuccessful) {
            // Entries without a customer are skipped, and a missing body or list adds nothing; the
            // activity's lists are appended to, not replaced.
            response.body()?.tasks?.forEach { task -> task.customer?.let { activity.customers.add(it) } }
            response.body()?.visits?.forEach { visit -> visit.customer?.let { activity.doneCustomers.add(it) } }
            activity.filterCustomers()
        } else {
            ConfirmBottomFragment(
                activity.getString(R.string.retry),
                activity.getString(R.string.something_wrong),
                ConfirmResponseReload(this),
                ConfirmResponseDismiss
            ).show(activity.supportFragmentManager)
        }
    }

    override fun onFailure(call: Call<TasksVisitsModel>, t: Throwable) {
        activity.loadingBottomFragment.dismiss()
        // t.message may be null, and toString turns that into the text "null" rather than
        // throwing.
        Log.e("tasks", t.message.toString())
        ConfirmBottomFragment(
            activity.getString(R.string.retry),
            activity.getString(R.string.something_wrong),
            ConfirmFailureReload(this),
            ConfirmFailureDismiss
        ).show(activity.supportFragmentManager)
    }
}
