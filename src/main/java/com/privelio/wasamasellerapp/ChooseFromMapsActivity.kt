/*
 * Lets the user pick a point on a map and hands its coordinates back to the calling screen.
 * onCreate reads a starting point from the "lat"/"lng" extras and asks for the map asynchronously.
 * When the map arrives, onMapReady builds the location-permission wrapper and starts the check.
 * Granting enables the map and lets each tap move a single marker. Denying shows a retry sheet.
 * The done card returns the current point with RESULT_OK.
 */
package com.privelio.wasamasellerapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.privelio.wasamasellerapp.bottomDialogs.ConfirmBottomFragment
import com.privelio.wasamasellerapp.permissions.BasePermissions
import com.privelio.wasamasellerapp.permissions.IPermission
import com.privelio.wasamasellerapp.permissions.LocationPermission
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class ChooseFromMapsActivity : AppCompatActivity(), OnMapReadyCallback {


    //parameters

    private lateinit var googleMap: GoogleMap
    /**
     * Assigned only in onMapReady, so it is unset until the map is ready.
     */
    private lateinit var iPermission: IPermission
    private var latLng: LatLng? = null


    //Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_from_maps)

        // Missing extras default to 0.0, so latLng is never null here. Later, a zero value is read
        // as "no starting point".
        latLng = LatLng(intent.getDoubleExtra("lat",0.0), intent.getDoubleExtra("lng",0.0))

        //check location on maps


        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)


        // Returns whichever point is current: the one passed in, or the last one tapped.
        findViewById<CardView>(R.id.doneCV).setOnClickListener {
            val intent = Intent()
            intent.putExtra("lat", latLng?.latitude)
            intent.putExtra("lng", latLng?.longitude)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }


    }



    //check permission

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the permission result to the wrapper built in onMapReady.
        iPermission.checkResult(requestCode,permissions,grantResults)
    }



    //on Map Ready

    override fun onMapReady(map: GoogleMap) {


        googleMap = map

        // The allow callback sets up the map, and the deny callback shows a sheet. On that sheet,
        // retry runs checkThenAction again and cancel closes the activity.
        iPermission = LocationPermission(
            BasePermissions(this,
                allow = {
                    googleMap.isMyLocationEnabled = true
                    googleMap.uiSettings.isCompassEnabled = true
                    googleMap.uiSettings.isZoomControlsEnabled = true
                    googleMap.clear()
                    if (latLng?.latitude != 0.0 && latLng?.longitude != 0.0) {
                        // The starting marker is drawn only if both coordinates are nonzero. For
                        // example, lat 0.0 with lng 12.5 skips both the marker and the zoom.
                        googleMap.addMarker(MarkerOptions().position(latLng!!).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                        )
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng!!, Statics.MAP_ZOOM))
                    }
                    googleMap.setOnMapClickListener { latLngPassed ->
                        latLng = latLngPassed
                        // Clearing first keeps only one marker on the map. latLng now holds the
                        // tapped point, so done returns it.
                        googleMap.clear()
                        googleMap.addMarker(MarkerOptions().position(latLng!!).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                        )
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng!!, Statics.MAP_ZOOM))
                    }
                },
                deny = {
                    val confirmBottomFragment = ConfirmBottomFragment(
                        getString(R.string.retry),
                        getString(R.string.permission_required),
                        confirmListener = {
                            it.dismiss()
                            iPermission.checkThenAction()
                        },
                        cancelListener = {
                            it.dismiss()
                            finish()
                        }
                    )
                    confirmBottomFragment.show(supportFragmentManager)

                }
            )

        )

        //check first for permission

        iPermission.checkThenAction()


    }






}
