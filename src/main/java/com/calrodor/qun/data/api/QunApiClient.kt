/*
 * Builds one shared Retrofit service for the backend. Its OkHttp client runs the auth interceptor
 * before the logging interceptor and uses 30-second timeouts. JSON goes through Gson, and the
 * service is created lazily when api is first read.
 */
package com.calrodor.qun.data.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object QunApiClient {

    /**
     * Read once from the qun.api.url system property, with a built-in default used when the
     * property is unset.
     */
    private val BASE_URL = System.getProperty("qun.api.url", "https://backend.example")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // NONE turns logging off, so this interceptor records nothing.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val authInterceptor = AuthInterceptor()

    private val client = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: QunApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(QunApiService::class.java)
    }
}
