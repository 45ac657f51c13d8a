/*
 * Retrofit service interface for the advisor backend: session sign-in, sign-out, fetching
 * questions and posting an answer. Each method only builds a Call, which the caller must execute
 * or enqueue to send the request.
 */
package com.dev.com.advisorpro.client

import com.dev.com.advisorpro.model.Question
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface IAdvisor {
    @POST("/api/uu/session")
    fun login(@Body uui: JsonElement): Call<JsonObject>

    /**
     * The device id goes in the query string because this DELETE request has no body.
     */
    @DELETE("/accounts/sign_out")
    fun logOut(@Query("mobile_device_id") mobile_device_id: Int): Call<JsonElement>

    @GET("/api/uar/questions")
    fun getQuestion() : Call<ArrayList<Question>>

    @POST("/api/uar")
    fun sendRespond(@Body request: JsonElement) : Call<JsonObject>

}
