/*
 * Mutable holder of a company's contact details, every field defaulting to empty.
 */
package com.privelio.wasamasellerapp.models

class CompanyModel {
    var name: String = ""
    var username: String = ""
    var phone: String = ""
    var mobile: String = ""
    var email: String = ""
}
