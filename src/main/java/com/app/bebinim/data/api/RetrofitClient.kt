package com.app.bebinim.data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * One Retrofit/OkHttp pair for the app. The backend address is a setting:
 * System property "bebinim.api.url", else this machine on port 8080.
 */
object RetrofitClient {
    val BASE_URL: String
        get() = System.getProperty("bebinim.api.url") ?: "http://localhost:8080/"

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    val apiService: BebinimApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BebinimApiService::class.java)
    }
}
