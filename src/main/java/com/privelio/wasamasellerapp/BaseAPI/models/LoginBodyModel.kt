/*
 * Credentials sent as the JSON body of the login request.
 */
package com.privelio.wasamasellerapp.BaseAPI.models

data class LoginBodyModel(val username: String, val password: String)
