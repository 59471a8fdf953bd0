/*
 * Shows one customer's details from the launching intent, hides contact views whose value is
 * empty, and loads this seller's visits to that customer from the API into a list. Once the map is
 * ready and location permission is granted, it marks the customer's position and starts device
 * location updates, and onLocationChanged keeps the latest fix in latLng. A visit can be started
 * only when that fix is under 50 metres from the customer, and the visit dialog is handed the
 * visit-reload lambda. Permission results are passed on to both permission handlers.
 */
package com.privelio.wasamasellerapp

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.NewVisitBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
import com.privelio.wasamasellerapp.models.VisitModel
import com.privelio.wasamasellerapp.permissions.BasePermissions
import com.privelio.wasamasellerapp.permissions.IPermission
import com.privelio.wasamasellerapp.permissions.LocationPermission
import com.privelio.wasamasellerapp.services.LocationService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil

import kotlinx.android.synthetic.main.activity_customer_details.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomerDetailsActivity : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener,
    LocationListener {
    /**
     * Built with the activity as its argument when the activity is constructed. Listening starts
     * only in the permission-granted path of onMapReady and is stopped in onDestroy.
     */
    private var locationService: LocationService? = LocationService(this)
    private lateinit var loadingBottomFragment: LoadingBottomFragment
    private lateinit var item: CustomerModel
    private lateinit var loginResponseModel: LoginResponseModel
    private lateinit var mMap: GoogleMap
    /**
     * Latest device position. It stays null until the first fix arrives, and while it is null a
     * visit cannot be started.
     */
    private var latLng: LatLng? = null
    private lateinit var newVisitBottomFragment: NewVisitBottomFragment
    /**
     * The visit reload is kept as a lambda so that it can be passed to NewVisitBottomFragment. It
     * reads item, loginResponseModel and loadingBottomFragment, so it must run only after onCreate
     * has assigned them. A null customer id is sent as an empty string.
     */
    private val loadSellerCustomerVisits: () -> Unit = {
        loadingBottomFragment.show(supportFragmentManager)
        ApiInterface.getApiInterface().getVisits(item.id ?: "", loginResponseModel.seller.id)
            .enqueue(object : Callback<ArrayList<VisitModel>> {
                override fun onResponse(
                    call: Call<ArrayList<VisitModel>>,
                    response: Response<ArrayList<VisitModel>>
                ) {
                    // The loader is dismissed on both success and error, so it never stays on
                    // screen after a reply.
                    loadingBottomFragment.dismiss()
                    if (response.isSuccessful) {
                        // A successful response is assumed to carry a body. An empty list shows
                        // the no-visits text in place of the list.
                        if (response.body()!!.isEmpty()) {
                            visitsRV.visibility = View.GONE
                            noTV.visibility = View.VISIBLE
                        } else {
                            visitsRV.visibility = View.VISIBLE
                            noTV.visibility = View.GONE
                            // A new adapter is set on every reload, which replaces whatever the
                            // list showed before.
                            visitsRV.adapter = VisitAdapter(this@CustomerDetailsActivity, response.body()!!)
                        }
                    }
                    else
                        Toast.makeText(this@CustomerDetailsActivity, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call<ArrayList<VisitModel>>, t: Throwable) {
                    loadingBottomFragment.dismiss()
                    Log.e("details_visits", t.message.toString())
                    Toast.makeText(this@CustomerDetailsActivity, getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                }

            })
    }
    private lateinit var iPermission: IPermission

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_details)
        // If the "item" extra is missing or is not a CustomerModel, this cast throws.
        item = intent.getSerializableExtra("item") as CustomerModel
        titleTV.text = item.name
        nameTV.text = item.person
        mobileTV.text = item.mobile
        emailTV.text = item.email
        addressTV.text = item.address

        mobileLL.setOnClickListener(this)
        emailLL.setOnClickListener(this)
        telegramIV.setOnClickListener(this)
        whatsAppIV.setOnClickListener(this)
        smsTV.setOnClickListener(this)
        startCV.setOnClickListener(this)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // This only hides views. Views that have a value keep the visibility set in the layout.
        // WhatsApp and SMS depend on the mobile number.
        checkVisibility(item.mobile, mobileCV)
        checkVisibility(item.email, emailCV)
        checkVisibility(item.address, addressCV)
        checkVisibility(item.telegram, telegramIV)
        checkVisibility(item.mobile, whatsAppIV)
        checkVisibility(item.mobile, smsTV)

        loadingBottomFragment = LoadingBottomFragment()
        // This must come before the reload call below, because the lambda reads the seller id. The
        // `!!` throws if no login is saved.
        loginResponseModel = LoginResponseModel.getSavedShared(this)!!

        // With reverse layout set, the last visit in the response appears at the top of the list.
        visitsRV.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        loadSellerCustomerVisits.invoke()
    }

    private fun checkVisibility(s: String?, view: View) {
        if (s.isNullOrEmpty())
            view.visibility = View.GONE
    }

    override fun onMapReady(googleMap: GoogleMap) {

        // The map and the location listener are set up only in the granted callback. Null customer
        // coordinates fall back to 0.0. On denial, Retry runs the check again, and the other
        // choice closes the activity.
        iPermission = LocationPermission(BasePermissions(this, {
            locationService?.startLocationListener(this)
            mMap = googleMap
            val customerLatLng = LatLng(item.lat ?: 0.0, item.lng ?: 0.0)
            mMap.addMarker(
                MarkerOptions().position(customerLatLng).title(item.name).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.ic_location)
                )
            )
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerLatLng, Statics.MAP_ZOOM))
        }, {
            ConfirmBottomFragment(getString(R.string.retry),
                getString(R.string.permission_required),
                {
                    it.dismiss()
                    iPermission.checkThenAction()
                }, { it.dismiss(); finish() }).show(supportFragmentManager)
        }))
        iPermission.checkThenAction()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.mobileLL -> Statics.makeCall(this, item.mobile)
            R.id.emailLL -> Statics.sendEmail(this, item.email)
            R.id.telegramIV -> Statics.SendTo.telegram(this, item.telegram ?: "")
            R.id.whatsAppIV -> Statics.SendTo.whatsapp(this, item.mobile ?: "")
            R.id.smsTV -> Statics.SendTo.sms(this, item.mobile ?: "")
            R.id.startCV -> {
                // The distance is in metres. For example, a fix 30 m from the customer opens the
                // visit dialog, while 60 m, or no fix yet, shows the invalid-location message.
                if (latLng != null && SphericalUtil.computeDistanceBetween(
                        latLng!!,
                        LatLng(item.lat ?: 0.0, item.lng ?: 0.0)
                    ) < 50
                ) {
                    newVisitBottomFragment =
                        NewVisitBottomFragment(item, loadSellerCustomerVisits)
                    newVisitBottomFragment.show(supportFragmentManager)
                } else {
                    Toast.makeText(this, getString(R.string.invalid_location), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results go to the map's handler and, once a visit was started, to the visit
        // dialog's own one; each acts only on its own request code.
        iPermission.checkResult(requestCode, permissions, grantResults)
        // newVisitBottomFragment is assigned only after a visit has been started, so it is
        // forwarded to only then.
        if (::newVisitBottomFragment.isInitialized) newVisitBottomFragment.iPermission.checkResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters this activity so that location updates stop once it is destroyed.
        locationService?.stopLocationListener(this)
    }

    override fun onLocationChanged(location: Location?) {
        // A null location is ignored, and the previous fix is kept.
        location?.let {
            latLng = LatLng(it.latitude, it.longitude)
        }
    }

    /**
     * Left empty because LocationListener requires it. Only onLocationChanged is used.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }
}
