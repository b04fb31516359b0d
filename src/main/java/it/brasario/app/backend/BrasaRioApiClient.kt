/*
 * Builds one shared Retrofit client for BrasaRioApiService on first access.
 */
package it.brasario.app.backend

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BrasaRioApiClient {
    val service: BrasaRioApiService by lazy {
        // System property brasario.apiBaseUrl overrides BRASARIO_BASE_URL, read only once.
        Retrofit.Builder().baseUrl(System.getProperty("brasario.apiBaseUrl", BRASARIO_BASE_URL)).addConverterFactory(GsonConverterFactory.create()).build()
            .create(BrasaRioApiService::class.java)
    }
}
