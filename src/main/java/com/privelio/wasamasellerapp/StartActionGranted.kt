/*
 * Prepares MapsActivity once location is allowed, then starts its first task load. It turns on the
 * map's own-location layer and location listening, and puts today on the date button. It wires the
 * date picker so a new date reloads tasks, and the search box so every edit refilters customers.
 */
package com.privelio.wasamasellerapp

import android.text.Editable
import android.text.TextWatcher
import kotlinx.android.synthetic.main.activity_maps.*

/**
 * Runs once the map screen has location permission: shows the seller's position, today's date
 * with a picker that reloads, filters on every search edit, and loads the date's tasks.
 */
class StartActionGranted(private val activity: MapsActivity) : () -> Unit {
    override fun invoke() {
        // The own-location layer needs the location permission, which is why it is enabled only on
        // this path.
        activity.googleMap.isMyLocationEnabled = true
        activity.locationService.startLocationListener(activity)
        activity.dateFAB.text = Statics.getCurrentDate()
        activity.dateFAB.setOnClickListener {
            Statics.getDate(activity) {
                activity.dateFAB.text = it
                activity.getTasks()
            }
        }
        activity.searchET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                activity.filterCustomers()
            }
        })
        activity.getTasks()
    }
}
