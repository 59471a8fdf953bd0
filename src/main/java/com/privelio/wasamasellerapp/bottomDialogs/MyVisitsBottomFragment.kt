/*
 * Shows a bottom sheet listing one seller's visits for a chosen date, and can delete a visit on
 * request. onViewCreated prepares the shared loading dialog and the saved login, then calls
 * loadVisits, which queries the server with the seller id and the date shown on dateFAB. The
 * button text is the only place the query date is kept, so it must be set before each load.
 * checkCount switches between the empty label and the list, and deleteVisitItem sends a delete
 * request and reports success back through a callback.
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
import com.privelio.wasamasellerapp.R
import com.privelio.wasamasellerapp.Statics
import com.privelio.wasamasellerapp.VisitAdapter
import com.privelio.wasamasellerapp.models.VisitModel
import kotlinx.android.synthetic.main.bottom_sheet_my_visits.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MyVisitsBottomFragment : MyBottomSheetDialogFragment() {

    /**
     * A single dialog instance is reused by every request: it is shown before each call and
     * dismissed in whichever callback runs.
     */
    lateinit var loadingBottomFragment: LoadingBottomFragment
    private lateinit var loginResponseModel: LoginResponseModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.bottom_sheet_my_visits, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingBottomFragment = LoadingBottomFragment()
        // The !! makes a saved login a precondition; without one the sheet throws here before any
        // request is sent.
        loginResponseModel = LoginResponseModel.getSavedShared(requireContext())!!

        // With reverseLayout set to true, the first visit in the list sits at the bottom and later
        // ones stack upward.
        requireView().visitsRV.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)

        // This must come before loadVisits, which reads its date from this text.
        requireView().dateFAB.text = Statics.getCurrentDate()
        loadVisits()

        requireView().dateFAB.setOnClickListener {
            Statics.getDate(context) {
                // The picked value replaces the button text first, so the reload below queries the
                // newly chosen date.
                requireView().dateFAB.text = it
                loadVisits()
            }
        }

    }

    fun loadVisits() {
        loadingBottomFragment.show(childFragmentManager)
        ApiInterface.getApiInterface().searchVisits(
            loginResponseModel.seller.id, requireView().dateFAB.text.toString()
        ).enqueue(object :
            Callback<ArrayList<VisitModel>> {
            override fun onResponse(call: Call<ArrayList<VisitModel>>, response: Response<ArrayList<VisitModel>>) {
                // An error status has no list either, so it ends like a failure.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                loadingBottomFragment.dismiss()

                // A success status is assumed to carry a body; a null body would throw here.
                val visits = response.body()!!
                // For an empty list, noTV is shown and the RecyclerView hidden, yet the adapter
                // below is still set with that empty list.
                checkCount(visits)

                requireView().visitsRV.adapter = VisitAdapter(
                    requireContext(), visits
                )
            }

            override fun onFailure(call: Call<ArrayList<VisitModel>>, t: Throwable) {
                loadingBottomFragment.dismiss()
                // When the throwable has no message, toString logs the word null.
                Log.e("my_visits", t.message.toString())
                Toast.makeText(
                    context,
                    getString(R.string.try_again),
                    Toast.LENGTH_SHORT
                ).show()
                // On a network failure or an error status the whole sheet closes, not just the
                // loading dialog.
                dismiss()
            }
        })

    }

    /**
     * Visibility is set each time rather than toggled, so calling it again with the same list
     * leaves the views unchanged.
     */
    private val checkCount: (ArrayList<VisitModel>) -> Unit = {
        if (it.isEmpty()) {
            requireView().noTV.visibility = View.VISIBLE
            requireView().visitsRV.visibility = View.GONE
        } else {
            requireView().noTV.visibility = View.GONE
            requireView().visitsRV.visibility = View.VISIBLE
        }
    }

    /**
     * The callback runs only after the server answers with a success status, so the caller can drop
     * the row then; on an error status or a failure the row stays.
     */
    private val deleteVisitItem: (VisitModel, () -> Unit) -> Unit = { visitModel, callback ->
        loadingBottomFragment.show(childFragmentManager)
        ApiInterface.getApiInterface().deleteVisit(visitModel.id!!).enqueue(object :
            Callback<MessageModel> {
            override fun onResponse(call: Call<MessageModel>, response: Response<MessageModel>) {
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                loadingBottomFragment.dismiss()
                callback()
                Toast.makeText(
                    context,
                    getString(R.string.deleted_successfully),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Unlike the failure path of loadVisits, this leaves the sheet open and closes only
            // the loading dialog.
            override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                loadingBottomFragment.dismiss()
                Log.e("delete", t.message.toString())
                Toast.makeText(
                    context,
                    getString(R.string.try_again),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

    }

}
