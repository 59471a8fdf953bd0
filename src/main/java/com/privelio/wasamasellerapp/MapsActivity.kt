/*
 * Shows the seller's customers as map markers and as a searchable list, and loads them for a
 * chosen date. onCreate reads the saved login and sets up the views, and each onResume asks for
 * the map again. onMapReady then registers the info-window click and starts the location
 * permission check. getTasks sends the request and passes the reply to TasksCallback, while
 * filterCustomers redraws the markers and the list from customers and doneCustomers. Markers and
 * customers are linked only by equal coordinates.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.privelio.wasamasellerapp.BaseAPI.ApiInterface
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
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
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_maps.*

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, LocationListener {
    lateinit var iPermission: IPermission
    var customers = ArrayList<CustomerModel>()
    var doneCustomers = ArrayList<CustomerModel>()
    lateinit var googleMap: GoogleMap
    var markers = ArrayList<Marker>()
    private lateinit var mapFragment: SupportMapFragment
    lateinit var loadingBottomFragment: LoadingBottomFragment
    private lateinit var loginResponseModel: LoginResponseModel


    // Built during field initialisation, before onCreate runs; onDestroy and later location
    // updates stop its listener.
    var locationService = LocationService(this)
    // Stays null until a non-null fix arrives, so the camera is animated at most once per listener
    // run.
    private var firstLocation: Location? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        // The !! throws if no login was saved, so this screen can only be opened after a login has
        // been stored.
        loginResponseModel = LoginResponseModel.getSavedShared(this)!!
        loadingBottomFragment = LoadingBottomFragment()
        mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        customersRV.layoutManager=
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)



    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so onMapReady, and with it the permission check, runs again each
        // time the activity comes back.
        mapFragment.getMapAsync(this)

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // iPermission is only assigned in startAction, so a result arriving before onMapReady has
        // run would hit an uninitialised lateinit.
        iPermission.checkResult(requestCode, permissions, grantResults)
    }


    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        googleMap.setOnInfoWindowClickListener {
            // The tapped marker is mapped back to a customer by exact coordinates; if nothing
            // matches, the tap does nothing.
            val customerModel = findCustomerByMarker(it)
            if (customerModel!=null) startActivity(Intent(this,CustomerDetailsActivity::class.java).putExtra("item",customerModel))
        }
        startAction()
    }

    private fun startAction() {
        iPermission = LocationPermission(
            BasePermissions(
                this,
                StartActionGranted(this),
                StartActionDenied(this)
            )
        )
        iPermission.checkThenAction()
    }

    fun filterCustomers() {
        // Removes every drawn marker, and markers is replaced below, so lookups only see what the
        // current query shows.
        googleMap.clear()
        val query = searchET.text.toString()
        val cust = ArrayList<CustomerModel>()
        markers = ArrayList()
        for (customerModel in customers) {

            // A customer without coordinates is still drawn, at 0.0/0.0, because of the elvis
            // defaults below.
            if (customerModel.search(query)) {
                cust.add(customerModel)
                // Uses CustomerModel equality to choose between the done icon and the normal icon.
                if (doneCustomers.contains(customerModel)) {
                    val marker = googleMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(customerModel.lat?:0.0, customerModel.lng?:0.0))
                            .title(customerModel.name)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_done))
                    )
                    markers.add(marker)



                } else {
                    val marker = googleMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(customerModel.lat?:0.0, customerModel.lng?:0.0))
                            .title(customerModel.name)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                    )
                    markers.add(marker)


                }


            }
        }
        // No matches hides the list and shows noTV instead.
        if (cust.isEmpty()) {
            noTV.visibility= View.VISIBLE
            customersRV.visibility= View.GONE
        } else {
            noTV.visibility= View.GONE
            customersRV.visibility= View.VISIBLE
            // A new adapter is made on each filter; a tap on a row goes to onItemClickListener.
            customersRV.adapter = CustomersAdapter(this,cust, onItemClickListener)

        }
    }
    fun getTasks() {
        customers.clear()
        doneCustomers.clear()
        // This only empties the list; drawn markers stay on the map until googleMap.clear() runs
        // in filterCustomers.
        markers.clear()
        loadingBottomFragment.show(supportFragmentManager)
        // The date is whatever text dateFAB currently shows, and the seller id comes from the
        // saved login.
        ApiInterface.getApiInterface().getTasks(
            dateFAB.text.toString(),
            loginResponseModel.seller.id
        ).enqueue(TasksCallback(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates this activity receives as a LocationListener once it is destroyed.
        locationService.stopLocationListener(this)
    }

    override fun onLocationChanged(location: Location?) {

        Log.e(        "location",
            "${location?.latitude} ${location?.longitude}"
        )
        // The first non-null fix L1 animates the camera and is stored. The next update takes the
        // else branch and stops the listener. If the very first update is null, the listener is
        // stopped with no camera move.
        if (location!=null && firstLocation==null){


            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude,location.longitude),Statics.MAP_ZOOM)
            )

        }else{
            locationService.stopLocationListener(this)
        }
        firstLocation=location
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }

    private fun findMarkerByCustomer(customerModel: CustomerModel): Marker? {
        for (marker in markers) {
            // Exact Double equality is used. A customer with null lat never matches, even though
            // its marker was drawn at 0.0. When coordinates are shared, the first marker found
            // wins.
            if (customerModel.lat==marker?.position?.latitude && customerModel.lng==marker?.position?.longitude){
                return marker
            }
        }
        return null
    }
    private fun findCustomerByMarker(marker: Marker): CustomerModel? {
       val lat=marker.position.latitude
       val lng=marker.position.longitude
        // This searches the full customers list, not only the filtered ones. When two customers
        // share a spot, the first one is returned.
        for (customerModel in customers) {
            if (customerModel.lat==lat && customerModel.lng==lng){
                return customerModel
            }
        }
        return null
    }
    // Centres the camera on the tapped row's customer (0.0/0.0 if coordinates are missing) and
    // opens its marker's info window when one is found.
    private val onItemClickListener:(CustomerModel)->Unit = {
        val latLng=LatLng(it.lat?:0.0,it.lng?:0.0)
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                latLng,Statics.MAP_ZOOM
            )
        )
        val marker=findMarkerByCustomer(it)
        marker?.showInfoWindow()
    }
}
