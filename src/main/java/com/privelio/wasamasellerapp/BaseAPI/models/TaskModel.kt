/*
 * A task joining a date and note to its customer and seller. Every field is nullable, so a partial
 * JSON object still deserializes.
 */
package com.privelio.wasamasellerapp.BaseAPI.models

import com.privelio.wasamasellerapp.models.CustomerModel
import com.privelio.wasamasellerapp.models.SellerModel

data class TaskModel(
    var id: String?,
    var date: String?,
    var note: String?,
    var customer: CustomerModel?,
    var seller: SellerModel?
)
