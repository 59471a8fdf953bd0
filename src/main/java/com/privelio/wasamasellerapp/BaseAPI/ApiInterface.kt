package com.privelio.wasamasellerapp.BaseAPI

import com.privelio.wasamasellerapp.BaseAPI.models.ChangePasswordModel
import com.privelio.wasamasellerapp.BaseAPI.models.LoginBodyModel
import com.privelio.wasamasellerapp.BaseAPI.models.LoginResponseModel
import com.privelio.wasamasellerapp.BaseAPI.models.MessageModel
import com.privelio.wasamasellerapp.BaseAPI.models.TasksVisitsModel
import com.privelio.wasamasellerapp.models.CustomerModel
import com.privelio.wasamasellerapp.models.SellerModel
import com.privelio.wasamasellerapp.models.VisitModel
import com.privelio.wasamasellerapp.models.WorkingModel
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {
    @GET("sellers/check/{id}")
    fun checkSeller(@Path("id") id: String): Call<MessageModel>

    @POST("sellers/login")
    fun login(@Body loginBodyModel: LoginBodyModel): Call<LoginResponseModel>

    @GET("customers/seller/{assignId}")
    fun getMyCustomers(@Path("assignId") assignId: String): Call<ArrayList<CustomerModel>>

    /**
     * Both arguments become query parameters, giving tasks?date=...&sellerId=....
     */
    @GET("tasks")
    fun getTasks(@Query("date") date: String, @Query("sellerId") sellerId: String): Call<TasksVisitsModel>

    @GET("customers/{companyId}")
    fun getAllCustomers(@Path("companyId") companyId: String): Call<ArrayList<CustomerModel>>

    /**
     * The company id goes in the path, and the search text and page number go in the query, for
     * example customers/search/{companyId}?s=abc&page=2.
     */
    @GET("customers/search/{companyId}")
    fun searchCustomers(
        @Path("companyId") companyId: String,
        @Query("s") s: String,
        @Query("page") page: Int
    ): Call<ArrayList<CustomerModel>>

    @POST("customers")
    fun addCustomer(@Body customerModel: CustomerModel): Call<CustomerModel>

    @GET("visits")
    fun getVisits(@Query("customerId") customerId: String, @Query("sellerId") sellerId: String): Call<ArrayList<VisitModel>>

    @GET("works/{sellerId}")
    fun getSellerWorks(@Path("sellerId") sellerId: String): Call<ArrayList<WorkingModel>>

    @POST("works")
    fun addSellerWork(@Body workingModel: WorkingModel): Call<WorkingModel>

    @DELETE("works/{id}")
    fun deleteWork(@Path("id") id: String): Call<MessageModel>

    @GET("visits/search")
    fun searchVisits(@Query("sellerId") sellerId: String, @Query("date") date: String): Call<ArrayList<VisitModel>>

    @GET("visits/seller/{id}")
    fun getMyVisits(@Path("id") id: String): Call<ArrayList<VisitModel>>

    @DELETE("visits/{id}")
    fun deleteVisit(@Path("id") id: String): Call<MessageModel>

    @POST("visits")
    fun addVisit(@Body visitModel: VisitModel): Call<VisitModel>

    @PUT("sellers")
    fun updateProfile(@Body sellerModel: SellerModel): Call<MessageModel>

    /**
     * Multipart needs every argument to be a Part, so the form field name and filename come from
     * the Part itself, as built by ImageUploader.
     */
    @Multipart
    @POST("image")
    fun uploadImage(@Part image: MultipartBody.Part): Call<MessageModel>

    @PUT("sellers/password")
    fun changePassword(@Body changePasswordModel: ChangePasswordModel):Call<MessageModel>

    companion object {
        // The server root, set with the JVM system property api.root (for example
        // -Dapi.root=http://127.0.0.1:8080); the production host is the default.
        private val ROOT: String = System.getProperty("api.root", "https://backend.example/app")
        // The trailing slash is required by Retrofit's baseUrl, and without it relative paths
        // would replace the last segment "api".
        private val BASE_API = "$ROOT/api/"
        val BASE_IMAGES = "$ROOT/images/"
        private var retrofit: ApiInterface? = null

        // Builds the Retrofit proxy on the first call and returns the same proxy afterwards, so
        // every caller shares one converter and base URL.
        fun getApiInterface(): ApiInterface {
            if (retrofit == null) retrofit = Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_API).build().create(ApiInterface::class.java)
            return retrofit!!
        }
    }

}
