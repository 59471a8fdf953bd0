/*
 * Registers a caller's LocationListener with the system LocationManager and later removes it.
 * startLocationListener reads which providers are on. If GPS is off, it shows a toast. Otherwise
 * it subscribes to network updates when that provider is on, and to GPS updates when no last-known
 * location has been stored. stopLocationListener must receive the same listener and then drops the
 * manager.
 */
package com.privelio.wasamasellerapp.services

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.widget.Toast
import com.privelio.wasamasellerapp.R
import com.privelio.wasamasellerapp.Statics

class LocationService(private val context: Context) {
    private var locationManager: LocationManager? = null
    private var isGPSEnabled = false
    private var isNetworkEnabled = false
    private var canGetLocation: Boolean = false
    /**
     * Minimum movement in metres between updates, passed to each requestLocationUpdates call.
     */
    private val MIN_DISTANCE : Float = 50f
    private val MIN_TIME: Long = 2 * Statics.Time.SECOND
    private var currentLocation: Location? = null

    fun startLocationListener(locationListener: LocationListener) {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        isNetworkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        canGetLocation = isGPSEnabled && isNetworkEnabled

        // With GPS off nothing is registered, even when the network provider is on.
        if (!isGPSEnabled) Toast.makeText(context, context.getString(R.string.cannot_get_location), Toast.LENGTH_SHORT).show()
        else {
            if (isNetworkEnabled) {
                locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener)
                // This cached network fix decides the GPS step below: GPS is requested only when
                // currentLocation is null.
                currentLocation = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }

            if (isGPSEnabled) {
                // currentLocation keeps its value between calls. A fix stored by an earlier call
                // therefore also skips GPS registration, even when the network provider is off
                // now.
                if (currentLocation == null)
                    // When both requests run, the same listener gets fixes from both providers.
                    locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener)
            }
        }
    }

    /**
     * Does nothing before startLocationListener or after an earlier stop, because locationManager
     * is null then.
     */
    fun stopLocationListener(locationListener: LocationListener) {
        locationManager?.removeUpdates(locationListener)
        locationManager = null
    }
}
