/*
 * Reads an image from a content Uri into memory and wraps it as a multipart form part named
 * "image", using path as the filename. upload then posts that part through the shared ApiInterface
 * and passes the outcome to the two lambdas. Failures are also logged.
 */
package com.privelio.wasamasellerapp.BaseAPI

import android.content.Context
import android.net.Uri
import android.util.Log
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ImageUploader(private val context: Context, private val image: Uri, private val path: String) {
    private var part: MultipartBody.Part

    init {
        val inputStream = context.contentResolver?.openInputStream(image)
        // The whole image is read into a byte array and the stream is closed by use. If
        // openInputStream yields null, the !! throws while the object is being constructed.
        val request = RequestBody.create(MediaType.parse("image/*")!!, inputStream?.use { it.readBytes() }!!)
        part = MultipartBody.Part.createFormData("image", path, request)
    }

    fun upload(
        responseCallback: (Call<MessageModel>, Response<MessageModel>) -> Unit,
        errorCallback: (Call<MessageModel>, Throwable) -> Unit
    ) {
        // Runs asynchronously, and Retrofit delivers these callbacks on the Android main thread.
        ApiInterface.getApiInterface().uploadImage(part).enqueue(object : Callback<MessageModel> {
            override fun onResponse(call: Call<MessageModel>, response: Response<MessageModel>) {
                responseCallback(call, response)
            }

            override fun onFailure(call: Call<MessageModel>, t: Throwable) {
                Log.e("upload", t.message.toString())
                errorCallback(call, t)
            }

        })
    }
}
