/*
 * Records one visit to a customer in a bottom sheet. Opening the sheet fixes the start time, and a
 * one-second timer keeps refreshing the end time and the shown duration until the seller taps
 * stop, which reveals save and discard. Picking an image first goes through the storage permission
 * wrapper and then a chooser. The chosen image uploads at once, and the returned message is kept
 * in image for the save request to carry. Save posts a VisitModel built from the spinner, the
 * note, both times, image and the seller and customer ids. On success it closes the sheet and
 * calls loadSellerCustomerVisits.
 */
package com.privelio.wasamasellerapp.bottomDialogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.ImageUploader
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.CustomerDetailsActivity
import com.privelio.wasamasellerapp.R
import com.privelio.wasamasellerapp.Statics
import com.privelio.wasamasellerapp.models.CustomerModel
import com.privelio.wasamasellerapp.models.VisitModel
import com.privelio.wasamasellerapp.permissions.BasePermissions
import com.privelio.wasamasellerapp.permissions.IPermission
import com.privelio.wasamasellerapp.permissions.StoragePermission

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * item supplies the shown name and the customer id for the visit and the upload.
 * loadSellerCustomerVisits runs once, only after a successful save.
 */
class NewVisitBottomFragment(
    val item: CustomerModel,
    val loadSellerCustomerVisits: () -> Unit
) :
    MyBottomSheetDialogFragment() {
    /**
     * The framework re-creates a showing sheet through this after a rotation or a process restore.
     * The customer and the refresh callback went with the old instance, so it closes at once.
     */
    constructor() : this(CustomerModel(null, null, null, null, null, null, null, null, null, null, null, null, null), {})

    /**
     * Read in onViewCreated; its seller id goes into both the visit and the upload.
     */
    lateinit var loginResponseModel: LoginResponseModel

    /**
     * Set only by the stop button. Once true the timer chain ends, so endDateTime keeps the moment
     * of the last tick before stop.
     */
    private var isFinished = false
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment. Its posts
     * drive the one-second timer.
     */
    private val handler = Handler()
    lateinit var loadingBottomFragment: LoadingBottomFragment

    var startDateTime: String = ""
    var endDateTime: String = ""
    /**
     * Stays empty until an upload succeeds, and goes back to empty when an upload fails, so a
     * visit saved then carries an empty image.
     */
    var image: String = ""

    /**
     * Holds importImage as its action. Both image cards call checkThenAction on it rather than
     * opening the chooser directly.
     */
    internal lateinit var iPermission: IPermission

    /**
     * Launches a chooser for picking an image. The request code IMAGE_PICK_REQUEST must match the
     * one checked in onActivityResult.
     */
    private val importImage = {
        startActivityForResult(
            Intent.createChooser(
                Statics.Photo.selectImageIntent(),
                getString(R.string.add_image)
            ), Statics.IMAGE_PICK_REQUEST
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is non-null only when the framework restores the sheet, so a first
        // show goes on normally.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_new_visit, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back and outside taps cannot close the sheet. A successful save or a confirmed discard
        // closes it.
        isCancelable = false
        loadingBottomFragment = LoadingBottomFragment()
        // Throws if no login is saved, so a seller must be logged in before this sheet opens.
        loginResponseModel = LoginResponseModel.getSavedShared(requireContext())!!

        val nameTV: TextView = requireView().findViewById(R.id.nameTV)
        nameTV.text = item.name

        // The start is stamped once, before setupEndDateTime, so the first duration already has a
        // start to measure from.
        startDateTime = Statics.getCurrentDate() + " " + Statics.getCurrentTime()
        setupEndDateTime()

        // Array order matters: the save handler maps position 0 to "New" and 1 to "Get".
        val visitTypes = arrayOf(getString(R.string.new_), getString(R.string.get_))
        val typesSP = requireView().findViewById<Spinner>(R.id.typeSP)
        typesSP.adapter = ArrayAdapter<CharSequence>(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            visitTypes
        )

        // The host activity must be CustomerDetailsActivity, or this cast throws.
        iPermission =
            StoragePermission(BasePermissions((activity as CustomerDetailsActivity), importImage))
        requireView().findViewById<CardView>(R.id.imageCV).setOnClickListener {
            iPermission.checkThenAction()
        }
        requireView().findViewById<CardView>(R.id.visitImageCV).setOnClickListener {
            iPermission.checkThenAction()
        }

        // Stopping freezes the timer and swaps the stop button for save and discard.
        requireView().findViewById<CardView>(R.id.stopCV).setOnClickListener {
            isFinished = true
            requireView().findViewById<CardView>(R.id.saveCV).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.discardCV).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.stopCV).visibility = View.GONE
        }

        requireView().findViewById<CardView>(R.id.saveCV).setOnClickListener {

            // Shown before the request; both callbacks dismiss it.
            loadingBottomFragment.show(childFragmentManager)
            var newVisit =
                VisitModel(
                    null,
                    type = when (requireView().findViewById<Spinner>(R.id.typeSP).selectedItemPosition) {
                        0 -> {
                            "New"
                        }
                        1 -> {
                            "Get"
                        }

                        else -> {
                            ""
                        }
                    },
                    startDateTime = startDateTime,
                    endDateTime = endDateTime,
                    note = requireView().findViewById<AppCompatEditText>(R.id.noteET).text.toString(),
                    image = image,
                    sellerId = loginResponseModel.seller.id,
                    customerId = item.id,


                    )

            // The request runs asynchronously. On an error response or a failure the sheet stays
            // open with its data, so save can be tapped again.
            ApiInterface.getApiInterface().addVisit(newVisit).enqueue(object : Callback<VisitModel> {
                override fun onResponse(
                    call: Call<VisitModel>,
                    response: Response<VisitModel>
                ) {
                    loadingBottomFragment.dismiss()
                    if (response.isSuccessful) {
                        Toast.makeText(
                            context,
                            getString(R.string.added_successfully),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The sheet closes first, then the caller reloads its visit list.
                        dismiss()
                        loadSellerCustomerVisits()

                    } else {
                        Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                override fun onFailure(call: Call<VisitModel>, t: Throwable) {
                    Log.e("visit", t.message.toString())
                    loadingBottomFragment.dismiss()
                    Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT)
                        .show()
                }

            })
        }
        requireView().findViewById<CardView>(R.id.discardCV).setOnClickListener {

            // Confirming closes both sheets without saving or refreshing; declining closes only
            // the confirm sheet.
            ConfirmBottomFragment(
                getString(R.string.confirm),
                getString(R.string.discard_your_visit) + " " + item.name + "!",
                {
                    it.dismiss()
                    dismiss()
                },
                {
                    it.dismiss()
                }
            ).show(childFragmentManager)


        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with a URI goes on, so a cancelled chooser leaves the cards as
        // they were.
        if (resultCode == Activity.RESULT_OK && requestCode == Statics.IMAGE_PICK_REQUEST && data?.data != null) {
            // The placeholder card gives way to the preview card showing the picked image.
            requireView().findViewById<CardView>(R.id.imageCV).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.visitImageCV).visibility = View.VISIBLE
            val imageUri = data.data!!

            requireView().findViewById<AppCompatImageView>(R.id.visitIV).setImageURI(imageUri)
            loadingBottomFragment.show(childFragmentManager)

            // The third argument joins the customer id and the seller id with a space, for example
            // customer 12 and seller 7 give "12 7".
            var imageUploader =   ImageUploader(requireContext(),
                imageUri,
                item.id.toString() + " " + loginResponseModel.seller.id)
            imageUploader.upload({
                    call, response ->
                loadingBottomFragment.dismiss()
                if (response.isSuccessful) {

                   // The message in the response body becomes the image reference sent with the
                   // visit.
                   image = response.body()?.message!!
                } else {
                    // On an error response the preview is hidden again and the placeholder
                    // returns, so the seller can pick another image.
                    requireView().findViewById<CardView>(R.id.imageCV).visibility = View.VISIBLE
                    requireView().findViewById<CardView>(R.id.visitImageCV).visibility = View.GONE
                    image = ""
                    Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT)
                        .show()
               }
            },{

                    // A failed upload reverts the cards and clears image the same way as an error
                    // response.
                    call, t ->
                loadingBottomFragment.dismiss()
                requireView().findViewById<CardView>(R.id.imageCV).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.visitImageCV).visibility = View.GONE

                image = ""
                Toast.makeText(context, getString(R.string.try_again), Toast.LENGTH_SHORT)
                    .show()
            })

        }
    }

    /**
     * This refreshes endDateTime and the shown duration, then re-posts itself every 1000 ms until
     * stop sets isFinished or the view is destroyed.
     */
    private fun setupEndDateTime() {
        // Each tick restamps the end, so a save always sends the last stamped moment.
        endDateTime = Statics.getCurrentDate() + " " + Statics.getCurrentTime()

        val duration = Statics.calculateDuration(startDateTime, endDateTime)
        requireView().findViewById<AppCompatEditText>(R.id.timerET).setText(duration)

        // isFinished is checked when the post fires, so a stop tap within the second prevents the
        // next tick.
        handler.postDelayed({

            if (!isFinished) setupEndDateTime()

        }, Statics.Time.SECOND)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending post, so no tick calls requireView after the view is
        // gone, which would throw.
        handler.removeCallbacksAndMessages(null)
    }

}
