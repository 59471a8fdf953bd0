/*
 * Collects a new customer's name, mobile, email and address plus a map location, then posts them
 * to the backend as a CustomerModel. The location comes from either the first live fix delivered
 * through LocationService once location permission is granted, or a point picked in
 * ChooseFromMapsActivity. Both sources write the shared latLng field, and onMapReady,
 * onLocationChanged and onActivityResult each redraw the single marker from it. The save handler
 * validates input, shows a loading sheet and enqueues the request. On success it opens
 * CustomerDetailsActivity with the returned model and finishes.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.bottomDialogs.LoadingBottomFragment
import com.privelio.wasamasellerapp.models.CustomerModel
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
import java.io.Serializable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddCustomerActivity : AppCompatActivity(), OnMapReadyCallback, LocationListener {
    private lateinit var iPermission: IPermission
    private lateinit var googleMap: GoogleMap
    /**
     * The activity passes itself in at construction; every use goes through a safe call, so a null
     * here would silently skip starting or stopping updates.
     */
    private var locationService: LocationService? = LocationService(this)
    /**
     * Stays null until a live fix or a map pick arrives; the save handler refuses to submit while
     * it is null or exactly (0.0, 0.0).
     */
    private var latLng: LatLng? = null
    /**
     * Shown just before the request is enqueued and dismissed in both the success and the failure
     * callback.
     */
    private lateinit var loadingBottomFragment: LoadingBottomFragment
    private lateinit var loginResponseModel: LoginResponseModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        loadingBottomFragment = LoadingBottomFragment()

        // The !! throws a NullPointerException if no login was saved; the seller's companyId and
        // id are attached to every customer created here.
        loginResponseModel = LoginResponseModel.getSavedShared(this)!!
        // The checks run in order, and the first one that fails shows its toast and returns
        // without sending anything.
        findViewById<CardView>(R.id.saveCV).setOnClickListener {
            val title = findViewById<AppCompatEditText>(R.id.titleET).text.toString().trim()
            val mobile = findViewById<AppCompatEditText>(R.id.mobileET).text.toString().trim()
            val email = findViewById<AppCompatEditText>(R.id.emailET).text.toString().trim()
            val address = findViewById<AppCompatEditText>(R.id.addressET).text.toString().trim()
            // Trimmed length is used, so "Al" or "  Al  " is rejected while "Ali" passes.
            if (title.length < 3) {
                Toast.makeText(
                    this@AddCustomerActivity,
                    getString(R.string.name_error),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Email is optional and is checked against the platform pattern only when something
            // was typed.
            if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(
                    this@AddCustomerActivity,
                    getString(R.string.email_error),
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }
            // Mobile is optional in the same way and is matched with Patterns.PHONE only when
            // non-empty.
            if (mobile.isNotEmpty() && !Patterns.PHONE.matcher(mobile).matches()) {
                Toast.makeText(
                    this@AddCustomerActivity,
                    getString(R.string.mobile_error),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // A null latLng falls back to 0.0 for both coordinates, so a missing location and a
            // point at exactly (0.0, 0.0) are both rejected; (0.0, 5.0) passes.
            if ((latLng?.latitude ?: 0.0) == 0.0 && (latLng?.longitude ?: 0.0) == 0.0) {
                Toast.makeText(
                    this@AddCustomerActivity,
                    getString(R.string.cannot_get_location),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            loadingBottomFragment.show(supportFragmentManager)

            val api = ApiInterface.getApiInterface()
            // Arguments are positional; the first is null, unused text fields are empty strings,
            // and the coordinates are non-null because the location check above has passed.
            val customerModel = CustomerModel(
                null,
                "",
                title,
                "",
                mobile,
                email,
                address,
                "",
                latLng?.latitude,
                latLng?.longitude,
                "",
                loginResponseModel.seller.companyId,
                loginResponseModel.seller.id
            )
            // Retrofit runs the call asynchronously and, on Android, delivers these callbacks on
            // the main thread, so touching views and toasts here is allowed.
            api.addCustomer(customerModel).enqueue(object : Callback<CustomerModel> {
                override fun onResponse(
                    call: Call<CustomerModel>,
                    response: Response<CustomerModel>
                ) {
                    loadingBottomFragment.dismiss()
                    // isSuccessful covers 2xx codes; the returned body travels as the "item"
                    // extra, and finish() removes this form so Back does not return to it.
                    if (response.isSuccessful) {
                        Toast.makeText(
                            this@AddCustomerActivity,
                            getString(R.string.added_successfully),
                            Toast.LENGTH_SHORT
                        ).show()
                        startActivity(
                            Intent(
                                this@AddCustomerActivity,
                                CustomerDetailsActivity::class.java
                            )
                                .putExtra("item", response.body())
                        )
                        finish()
                    } else {
                        // Any non-2xx reply shows the generic retry toast and keeps the form
                        // filled, so the user can press save again.
                        Toast.makeText(
                            this@AddCustomerActivity,
                            getString(R.string.try_again),
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                }

                // Network or conversion errors land here; the message is logged under the tag
                // "add" and the form stays as it was.
                override fun onFailure(call: Call<CustomerModel>, t: Throwable) {
                    loadingBottomFragment.dismiss()
                    Log.e("add", t.message.toString())
                    Toast.makeText(
                        this@AddCustomerActivity,
                        getString(R.string.try_again),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })


        }
        // The casts box the nullable Doubles so the Serializable overload of putExtra is chosen,
        // sending null when no location is known yet; the picked point comes back in
        // onActivityResult.
        findViewById<FrameLayout>(R.id.mapFL).setOnClickListener {
            startActivityForResult(
                Intent(
                    this@AddCustomerActivity,
                    ChooseFromMapsActivity::class.java
                )
                    .putExtra("lat", latLng?.latitude as Serializable?)
                    .putExtra("lng", latLng?.longitude as Serializable?),
                Statics.CHOOSE_LOCATION
            )
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * This is where we can add markers or lines, add listeners or move the camera.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    override fun onMapReady(mMap: GoogleMap) {
        // Stored for onLocationChanged and onActivityResult, which draw on it.
        googleMap = mMap
        // The built-in my-location layer stays off; the position is shown only through the custom
        // ic_location marker.
        mMap.isMyLocationEnabled = false
        // With a location already set, the marker is redrawn and the method returns early, so the
        // permission flow and live updates are never started.
        if (latLng != null) {
            googleMap.clear()
            val myLocation = LatLng(
                latLng?.latitude ?: 0.0,
                latLng?.longitude ?: 0.0
            )
            googleMap.addMarker(
                MarkerOptions().position(myLocation)
                    .icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.ic_location)
                    )
            )
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    myLocation,
                    Statics.MAP_ZOOM
                )
            )
            return
        }
        // On grant, live updates begin; on denial, a sheet offers a retry that re-runs the check
        // or an exit that finishes the activity.
        iPermission = LocationPermission(
            BasePermissions(this,
                {
                    locationService?.startLocationListener(this@AddCustomerActivity)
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
                            finish()
                        }
                    )
                        .show(supportFragmentManager)
                }
            )
        )
        // This assignment is the only one for iPermission, so the permission request that leads to
        // onRequestPermissionsResult comes from this path.
        iPermission.checkThenAction()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result so the wrapper can call its grant or denial action.
        iPermission.checkResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves the current latLng and marker unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // CHOOSE_LOCATION is the request code used when opening ChooseFromMapsActivity.
                // A picked point replaces any live fix.
                Statics.CHOOSE_LOCATION -> {
                    // Missing extras become 0.0, which the save check later rejects as no
                    // location.
                    latLng = LatLng(
                        data?.getDoubleExtra("lat", 0.0) ?: 0.0,
                        data?.getDoubleExtra("lng", 0.0) ?: 0.0
                    )
                    // Clearing first keeps exactly one marker on the map.
                    googleMap.clear()
                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            latLng ?: LatLng(0.0, 0.0),
                            Statics.MAP_ZOOM
                        )
                    )
                    googleMap.addMarker(
                        MarkerOptions().position(
                            latLng ?: LatLng(0.0, 0.0)
                        )
                            .icon(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.ic_location
                                )
                            )
                    )
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops updates so the listener is not left registered after the activity is gone.
        locationService?.stopLocationListener(this)
    }

    override fun onLocationChanged(location: Location?) {
        // Only the first fix is used: once latLng is set, by a fix or by a pick, the next callback
        // stops updates instead of moving the marker, so a picked point is never overwritten.
        if (location == null || latLng != null) {
            locationService?.stopLocationListener(this)
        } else {
            googleMap.clear()

            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        location.latitude,
                        location.longitude
                    ), Statics.MAP_ZOOM
                )
            )
            googleMap.addMarker(
                MarkerOptions()
                    .position(
                        LatLng(
                            location.latitude, location.longitude
                        )
                    )
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
            )

            // Setting this after drawing makes the next callback stop the listener.
            latLng = LatLng(
                location.latitude,
                location.longitude
            )

        }
    }

    /**
     * Required by the LocationListener interface; status changes are ignored.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onProviderDisabled(provider: String?) {
    }

    /**
     * Back first asks for confirmation; confirming calls the default back behaviour, which leaves
     * the screen and drops the entered data, while cancelling only closes the sheet.
     */
    override fun onBackPressed() {
        ConfirmBottomFragment(
            getString(R.string.confirm),
            getString(R.string.discard_customer),
            {
                it.dismiss()
                super.onBackPressed()
            },
            {
                it.dismiss()
            }).show(supportFragmentManager)
    }
}
