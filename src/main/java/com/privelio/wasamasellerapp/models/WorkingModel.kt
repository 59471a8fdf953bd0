/*
 * Immutable record of a seller's working period, with a nullable id.
 */
package com.privelio.wasamasellerapp.models

data class WorkingModel(
    val id: String?,
    val startDateTime: String,
    val endDateTime: String,
    val note: String,
    val sellerId: String
)
