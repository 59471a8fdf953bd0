/*
 * Seller account data; only isActive has a default, false.
 */
package com.privelio.wasamasellerapp.models

data class SellerModel(
    var id: String,
    var name: String,
    var username: String,
    var email: String,
    var mobile: String,
    var phone: String,
    var companyId: String,
    var isActive: Boolean = false
) {
    /**
     * The printed form leaves out companyId and isActive.
     */
    override fun toString(): String {
        return "SellerModel(id='$id', name='$name', username='$username', email='$email', mobile='$mobile', phone='$phone')"
    }
}
