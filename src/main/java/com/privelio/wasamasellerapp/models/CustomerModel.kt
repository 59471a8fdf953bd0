package com.privelio.wasamasellerapp.models

import java.io.Serializable

/**
 * A customer of the seller's company, assigned to one seller (assignId). It travels between
 * screens as the "item" extra, and MapsActivity compares customers by data-class equality.
 */
data class CustomerModel(
    var id: String?,
    var code: String?,
    var name: String?,
    var person: String?,
    var mobile: String?,
    var email: String?,
    var address: String?,
    var telegram: String?,
    var lat: Double?,
    var lng: Double?,
    var note: String?,
    var companyId: String?,
    var assignId: String?
) : Serializable {
    /**
     * Matches the customer as the lists show it, by name or address, ignoring case. An empty
     * query matches every customer.
     */
    fun search(query: String) =
        name.orEmpty().contains(query, true) || address.orEmpty().contains(query, true)
}
