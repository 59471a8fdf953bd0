/*
 * Response body that carries only a server message string.
 */
package com.privelio.wasamasellerapp.BaseAPI.models

data class MessageModel(var message: String)
