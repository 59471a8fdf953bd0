/*
 * Shows the logged-in seller's working-time entries in a bottom sheet, loaded from the server
 * behind a loading sheet. onCreateView shows the loading sheet and inflates the layout.
 * onViewCreated reads the saved login, sets up the list and requests the seller's works. The
 * result goes to MyWorkingTimeAdapter together with checkCount and deleteWorkItem. One
 * loadingBottomFragment instance serves the first load and every delete.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import com.privelio.wasamasellerapp.MyWorkingTimeAdapter
import com.privelio.wasamasellerapp.R
import com.privelio.wasamasellerapp.models.WorkingModel
import kotlinx.android.synthetic.main.bottom_sheet_my_time.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MyTimeBottomFragment : MyBottomSheetDialogFragment() {

    /**
     * Created and shown in onCreateView, so it exists before any callback dismisses it.
     */
    private lateinit var loadingBottomFragment: LoadingBottomFragment
    private lateinit var loginResponseModel: LoginResponseModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        loadingBottomFragment = LoadingBottomFragment()
        loadingBottomFragment.show(childFragmentManager)
        return inflater.inflate(R.layout.bottom_sheet_my_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both !! throw if the fragment has no context or no login is saved, so this sheet needs a
        // stored login before it opens.
        loginResponseModel = LoginResponseModel.getSavedShared(context!!)!!
        requireView().myTimeRV.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        ApiInterface.getApiInterface().getSellerWorks(loginResponseModel.seller.id)
            .enqueue(object : Callback<ArrayList<WorkingModel>> {
                // Dismisses the loading sheet, then closes this sheet as well, since there is no
                // list to show. onResponse also routes error statuses here.
                override fun onFailure(call: Call<ArrayList<WorkingModel>>, t: Throwable) {
                    loadingBottomFragment.dismiss()
                    Log.e("my_time", t.message.toString())
                    Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                    dismiss()
                }

                override fun onResponse(call: Call<ArrayList<WorkingModel>>, response: Response<ArrayList<WorkingModel>>) {
                    // An error status has no list either, so it ends like a failure.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    loadingBottomFragment.dismiss()
                    // Assumes a successful status always carries a body; a null body throws here.
                    val workingModelList = response.body()!!
                    // Sets the empty or list state before the adapter is attached. For example, an
                    // empty list shows noTV and hides myTimeRV.
                    checkCount(workingModelList)
                    // Hands the adapter the list along with both lambdas, so the same checkCount
                    // and deleteWorkItem are reachable from it.
                    requireView().myTimeRV.adapter = MyWorkingTimeAdapter(context!!,workingModelList,checkCount,deleteWorkItem)

                }

            })
    }


    /**
     * Chooses by list size. Size 0 shows noTV and hides myTimeRV, and size 3 does the reverse. It
     * calls requireView, so it must only run while the view exists.
     */
    private val checkCount: (ArrayList<WorkingModel>) -> Unit = {
        if (it.isEmpty()) {
            requireView().noTV.visibility = View.VISIBLE
            requireView().myTimeRV.visibility = View.GONE
        } else {
            requireView().noTV.visibility = View.GONE
            requireView().myTimeRV.visibility = View.VISIBLE

        }
    }

    /**
     * Reshows the shared loading sheet for each delete; refreshList runs only on a success status,
     * never after an error status or a network failure.
     */
    private val deleteWorkItem: (WorkingModel, () -> Unit) -> Unit = { workingModel, refreshList ->
        loadingBottomFragment.show(childFragmentManager)
        ApiInterface.getApiInterface().deleteWork(workingModel.id!!).enqueue(object : Callback<MessageModel> {
            override fun onResponse(call: Call<MessageModel>, response: Response<MessageModel>) {
                // An error status takes the failure path, so it shows try_again instead of
                // refreshing.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                loadingBottomFragment.dismiss()
                refreshList()
                Toast.makeText(context, getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show()
            }

            // Unlike a failed load, a failed delete keeps this sheet open with its list unchanged.
            override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                loadingBottomFragment.dismiss()
                Log.e("delete",t.message.toString())
                Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
            }

        })

    }


}
