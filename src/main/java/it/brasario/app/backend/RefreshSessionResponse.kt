/*
 * Models a session refresh reply; every field has a default, and ok defaults to false.
 */
package it.brasario.app.backend

data class RefreshSessionResponse(
    val ok: Boolean = false,
    val data: RefreshSessionData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
