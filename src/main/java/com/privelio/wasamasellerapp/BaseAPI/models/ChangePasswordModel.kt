/*
 * Request body for changing a seller's password, identified by id.
 */
package com.privelio.wasamasellerapp.BaseAPI.models

data class ChangePasswordModel(var currentPassword: String, var newPassword: String, var id: String)
