package com.bravetro.android.utils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {
        private lateinit var retrofit: Retrofit
        lateinit var api: WebrootApiService

        /**
         * Runs on first use of the companion, so api works without an explicit initialize call.
         * The "vpn.stub.url" setting, when given, replaces the default (the first login comes
         * before any config could repoint it).
         */
        init {
            initialize(System.getProperty("vpn.stub.url", "https://accounts.example"))
        }

        fun initialize(baseUrl: String) {
            // Retrofit tries converter factories in the order they are added, and Gson accepts any
            // type, so CustomConverterFactory must come first.
            retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .applyHttpClient()
                    .addConverterFactory(CustomConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
            api = retrofit.create(WebrootApiService::class.java)
        }

    }

}
