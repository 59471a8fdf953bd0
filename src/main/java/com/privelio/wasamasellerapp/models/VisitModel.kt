/*
 * Record of a seller's visit, optionally linked to a customer, whose type string maps to a
 * localized label.
 */
package com.privelio.wasamasellerapp.models

import android.content.Context
import com.privelio.wasamasellerapp.R

data class VisitModel(
    var id: String?,
    var startDateTime: String,
    var endDateTime: String,
    var note: String,
    var type: String,
    var image: String?,
    var sellerId: String,
    var customerId: String?,
    var customer: CustomerModel? = null
) {
    /**
     * The match ignores case, so "new" or "GET" also match; any other type returns an empty
     * string.
     */
    fun getTypeText(context: Context): String {
        var visitType = ""

        if (type.equals("New", true))
            visitType = context.getString(R.string.new_)
        else if (type.equals("Get", true))
            visitType =  context.getString(R.string.get_)

        return visitType
    }

    override fun toString(): String {
        // Prints only id and customer.
        return "VisitModel(id=$id, customer=$customer)"
    }
}
