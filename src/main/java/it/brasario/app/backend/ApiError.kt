/*
 * Holds an optional error code, which defaults to null when not given.
 */
package it.brasario.app.backend

data class ApiError(
    val code: String? = null
)
