package it.brasario.app.backend

/**
 * Keep the trailing slash: Retrofit's baseUrl rejects a URL whose path does not end in "/".
 */
internal const val BRASARIO_BASE_URL = "https://api-backend.example/" // Base URL of the backend API.
