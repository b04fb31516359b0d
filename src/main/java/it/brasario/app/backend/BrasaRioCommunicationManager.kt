/*
 * Wraps the backend's communication endpoints as callback-style calls. Each public method first
 * gets an authenticated session through BrasaRioAuthManager and builds a "Bearer" header from its
 * access token. It then enqueues a Retrofit request and reports either a typed result or a string
 * error code. Joining runs as a chain of asynchronous steps (create space, open session, join by
 * code, fetch RTC token), each starting only from the previous step's accepted response and
 * merging its data into an RtcJoin. A response is accepted only when HTTP succeeded, a body
 * exists, its ok flag is true and the needed fields are present; otherwise a server error code is
 * preferred over a per-call default, and transport failures always become NETWORK_ERROR.
 */
package it.brasario.app.backend

import android.content.Context
import com.google.gson.Gson
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object BrasaRioCommunicationManager {
    /**
     * Shared across calls and used only by readErrorCode to parse raw error bodies into
     * ErrorEnvelope; the object holds no other state between calls.
     */
    private val gson = Gson()

    /**
     * Handed to onSuccess only by fetchRtcTokenForJoin, after the space id, kind and name, the
     * session id and the join code were checked non-blank and the token carries a token, channel
     * name and user account; publicCode, ownerUserId and rtcRoomName are passed through and may be
     * null.
     */
    data class RtcJoin(
        val spaceId: String,
        val kind: String,
        val name: String,
        val publicCode: String?,
        val ownerUserId: String?,
        val isOwner: Boolean,
        val sessionId: String,
        val joinCode: String,
        val rtcRoomName: String?,
        val rtc: RtcTokenData
    )

    /**
     * Target for parsing non-2xx error bodies; of its fields only error?.code is read by
     * readErrorCode.
     */
    private data class ErrorEnvelope(
        val ok: Boolean = false,
        val error: ApiError? = null,
        val requestId: String? = null
    )

    /**
     * Creates a new space, then runs the open, join and token steps on it, so one successful call
     * yields an RtcJoin for a fresh space. Validation happens before any auth or network work, so
     * invalid input reports its error code synchronously.
     */
    fun createOpenAndJoin(
        context: Context,
        displayName: String,
        kind: String,
        name: String,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        // Normalizes before validating: kind " Ride " becomes "ride" and passes, "car" fails with
        // COMMUNICATION_KIND_INVALID; the cleaned values are also what is sent to the server.
        val cleanKind = kind.trim().lowercase()
        val cleanName = name.trim()
        if (cleanKind != "ride" && cleanKind != "group") {
            onError("COMMUNICATION_KIND_INVALID")
            return
        }
        // Checked after trimming, so a name made only of spaces is rejected.
        if (cleanName.isBlank()) {
            onError("COMMUNICATION_NAME_REQUIRED")
            return
        }

        // Auth failures are forwarded unchanged to the caller's onError, and no request is made in
        // that case.
        BrasaRioAuthManager.ensureAuthenticated(
            context = context,
            displayName = displayName,
            onSuccess = { session ->
                val authorization = "Bearer ${session.accessToken}"
                BrasaRioApiClient.service.createCommunicationSpace(
                    authorization,
                    CommunicationSpaceRequest(
                        kind = cleanKind,
                        name = cleanName,
                        clientRequestId = UUID.randomUUID().toString()
                    )
                ).enqueue(object : Callback<CommunicationResponse> {
                    override fun onResponse(
                        call: Call<CommunicationResponse>,
                        response: Response<CommunicationResponse>
                    ) {
                        val body = response.body()
                        val space = body?.data?.space
                        val spaceId = space?.id
                        // All conditions must hold: a 2xx reply whose ok is false, or one with no
                        // space or a blank space id, still counts as failure and falls back to
                        // COMMUNICATION_SPACE_CREATE_FAILED when no server code can be read.
                        if (!response.isSuccessful || body == null || !body.ok || space == null || spaceId.isNullOrBlank()) {
                            onError(readErrorCode(response) ?: "COMMUNICATION_SPACE_CREATE_FAILED")
                            return
                        }

                        // The same authorization string and session user id are reused for the
                        // rest of the chain, so no second authentication happens. The fallback
                        // copy fills kind and name from the request only when the server returned
                        // null (not blank), so the later non-blank check in fetchRtcTokenForJoin
                        // can still pass.
                        openSpaceAndJoinAuthorized(
                            authorization = authorization,
                            currentUserId = session.userId,
                            spaceId = spaceId,
                            fallbackSpace = space.copy(
                                kind = space.kind ?: cleanKind,
                                name = space.name ?: cleanName
                            ),
                            onSuccess = onSuccess,
                            onError = onError
                        )
                    }

                    // Any transport exception collapses to NETWORK_ERROR; the throwable itself is
                    // not reported to the caller.
                    override fun onFailure(call: Call<CommunicationResponse>, throwable: Throwable) {
                        onError("NETWORK_ERROR")
                    }
                })
            },
            onError = onError
        )
    }

    /**
     * Opens a session on an existing space and joins it. The passed space is the last source of
     * space data, used only when neither the open nor the join response carries a space.
     */
    fun openSpaceAndJoin(
        context: Context,
        displayName: String,
        space: CommunicationSpace,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        val spaceId = space.id
        // Checked before authenticating, so a space without an id fails synchronously and no
        // request is sent.
        if (spaceId.isNullOrBlank()) {
            onError("COMMUNICATION_SPACE_ID_REQUIRED")
            return
        }

        BrasaRioAuthManager.ensureAuthenticated(
            context = context,
            displayName = displayName,
            onSuccess = { session ->
                openSpaceAndJoinAuthorized(
                    authorization = "Bearer ${session.accessToken}",
                    currentUserId = session.userId,
                    spaceId = spaceId,
                    fallbackSpace = space,
                    onSuccess = onSuccess,
                    onError = onError
                )
            },
            onError = onError
        )
    }

    /**
     * Joins an already open session directly by its code, skipping the create and open steps.
     */
    fun joinByCode(
        context: Context,
        displayName: String,
        joinCode: String,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        // Codes are trimmed and upper-cased before the blank check, so " ab12 " is sent as "AB12"
        // and "   " is rejected.
        val cleanJoinCode = joinCode.trim().uppercase()
        if (cleanJoinCode.isBlank()) {
            onError("SESSION_JOIN_CODE_REQUIRED")
            return
        }

        // No fallback space is supplied, so the join response itself must include the space or the
        // join fails with COMMUNICATION_SESSION_JOIN_FAILED.
        BrasaRioAuthManager.ensureAuthenticated(
            context = context,
            displayName = displayName,
            onSuccess = { session ->
                joinAndFetchAuthorized(
                    authorization = "Bearer ${session.accessToken}",
                    currentUserId = session.userId,
                    joinCode = cleanJoinCode,
                    fallbackSpace = null,
                    onSuccess = onSuccess,
                    onError = onError
                )
            },
            onError = onError
        )
    }

    /**
     * Fetches the spaces visible to the authenticated user and hands back the whole data object
     * rather than a single list.
     */
    fun listSpaces(
        context: Context,
        displayName: String,
        onSuccess: (CommunicationSpacesData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.listCommunicationSpaces(authorization)
                .enqueue(object : Callback<CommunicationSpacesResponse> {
                    override fun onResponse(
                        call: Call<CommunicationSpacesResponse>,
                        response: Response<CommunicationSpacesResponse>
                    ) {
                        val body = response.body()
                        val data = body?.data
                        // A null data object counts as failure even when ok is true.
                        if (!response.isSuccessful || body == null || !body.ok || data == null) {
                            onError(readErrorCode(response) ?: "COMMUNICATION_SPACES_LIST_FAILED")
                            return
                        }
                        onSuccess(data)
                    }

                    override fun onFailure(call: Call<CommunicationSpacesResponse>, throwable: Throwable) {
                        onError("NETWORK_ERROR")
                    }
                })

        }, onError)
    }

    /**
     * Fetches a new RTC token for an already joined session without redoing the join; the result
     * passes the same token, channel name and user account checks as during a join.
     */
    fun renewSessionRtcToken(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            fetchRtcTokenOnly(authorization, sessionId, onSuccess, onError)
        }, onError)
    }

    /**
     * Lists the participants of a session, with the same acceptance rules as listSpaces but its
     * own default error code.
     */
    fun listParticipants(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: (CommunicationParticipantsData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.listCommunicationSessionParticipants(authorization, sessionId)
                .enqueue(object : Callback<CommunicationParticipantsResponse> {
                    override fun onResponse(
                        call: Call<CommunicationParticipantsResponse>,
                        response: Response<CommunicationParticipantsResponse>
                    ) {
                        val body = response.body()
                        val data = body?.data
                        if (!response.isSuccessful || body == null || !body.ok || data == null) {
                            onError(readErrorCode(response) ?: "COMMUNICATION_PARTICIPANTS_LIST_FAILED")
                            return
                        }
                        onSuccess(data)
                    }

                    override fun onFailure(call: Call<CommunicationParticipantsResponse>, throwable: Throwable) {
                        onError("NETWORK_ERROR")
                    }
                })

        }, onError)
    }

    /**
     * Reports a voice event for a session and returns the voice state the server sends back.
     */
    fun sendVoiceState(
        context: Context,
        displayName: String,
        sessionId: String,
        event: String,
        onSuccess: (VoiceStateInfo) -> Unit,
        onError: (String) -> Unit
    ) {
        // Any other event throws IllegalArgumentException synchronously from require instead of
        // reaching onError, and no request is sent.
        require(event == "joined" || event == "heartbeat" || event == "left")
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.sendVoiceState(
                authorization,
                sessionId,
                VoiceStateRequest(event = event)
            ).enqueue(object : Callback<VoiceStateResponse> {
                override fun onResponse(
                    call: Call<VoiceStateResponse>,
                    response: Response<VoiceStateResponse>
                ) {
                    val body = response.body()
                    val voice = body?.data?.voice
                    // A reply without data.voice counts as failure, since there is nothing to hand
                    // to onSuccess.
                    if (!response.isSuccessful || body == null || !body.ok || voice == null) {
                        onError(readErrorCode(response) ?: "VOICE_STATE_REQUEST_FAILED")
                        return
                    }
                    onSuccess(voice)
                }

                override fun onFailure(call: Call<VoiceStateResponse>, throwable: Throwable) {
                    onError("NETWORK_ERROR")
                }
            })

        }, onError)
    }

    /**
     * Heartbeat, leave, closeSession, endRide, deleteGroup and closePrivatePair all use
     * simpleCallback, which checks only HTTP success and the ok flag. Their callbacks default to
     * no-ops, so a caller that passes none gets no report of success or failure.
     */
    fun heartbeat(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.heartbeatCommunicationSession(authorization, sessionId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Leaves the session on the server; errors are dropped unless an onError is passed.
     */
    fun leave(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.leaveCommunicationSession(authorization, sessionId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Addressed by session id, unlike endRide and deleteGroup, which are addressed by space id.
     */
    fun closeSession(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.closeCommunicationSession(authorization, sessionId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Takes a space id rather than a session id; result handling is the same as for the session
     * actions.
     */
    fun endRide(
        context: Context,
        displayName: String,
        spaceId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.endCommunicationRide(authorization, spaceId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Also addressed by space id; any failure without a server code reports
     * COMMUNICATION_ACTION_FAILED.
     */
    fun deleteGroup(
        context: Context,
        displayName: String,
        spaceId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.deleteCommunicationGroup(authorization, spaceId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Requests a private pair with a passenger inside a session. A fresh UUID is generated on each
     * invocation as clientRequestId, so separate calls never share one; success requires a pair
     * with a non-blank id.
     */
    fun createPrivatePair(
        context: Context,
        displayName: String,
        sessionId: String,
        passengerUserId: String,
        onSuccess: (CommunicationPrivatePair) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.createPrivatePair(
                authorization,
                sessionId,
                CreatePrivatePairRequest(
                    passengerUserId = passengerUserId,
                    clientRequestId = UUID.randomUUID().toString()
                )
            ).enqueue(privatePairCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Unlike createPrivatePair, a successful reply without a pair is not an error: onSuccess
     * receives null, and a returned pair is passed on without its id being checked.
     */
    fun getActivePrivatePair(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: (CommunicationPrivatePair?) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.getActivePrivatePair(authorization, sessionId)
                .enqueue(object : Callback<PrivatePairResponse> {
                    override fun onResponse(
                        call: Call<PrivatePairResponse>,
                        response: Response<PrivatePairResponse>
                    ) {
                        val body = response.body()
                        if (!response.isSuccessful || body == null || !body.ok) {
                            onError(readErrorCode(response) ?: "PRIVATE_PAIR_RECOVERY_FAILED")
                            return
                        }
                        onSuccess(body.data?.pair)
                    }

                    override fun onFailure(call: Call<PrivatePairResponse>, throwable: Throwable) {
                        onError("NETWORK_ERROR")
                    }
                })
        }, onError)
    }

    /**
     * Renews the token for a private pair by pair id, with the same token field checks as session
     * renewals.
     */
    fun renewPrivatePairRtcToken(
        context: Context,
        displayName: String,
        pairId: String,
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.getPrivatePairRtcToken(authorization, pairId)
                .enqueue(rtcTokenOnlyCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Closes a pair by its id, using simpleCallback's success rules.
     */
    fun closePrivatePair(
        context: Context,
        displayName: String,
        pairId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service.closePrivatePair(authorization, pairId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Second step of a join: opens a session on the space and passes the returned join code on to
     * joinAndFetchAuthorized.
     */
    private fun openSpaceAndJoinAuthorized(
        authorization: String,
        currentUserId: String?,
        spaceId: String,
        fallbackSpace: CommunicationSpace?,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioApiClient.service.openCommunicationSession(authorization, spaceId)
            .enqueue(object : Callback<CommunicationResponse> {
                override fun onResponse(
                    call: Call<CommunicationResponse>,
                    response: Response<CommunicationResponse>
                ) {
                    val body = response.body()
                    val joinCode = body?.data?.session?.joinCode
                    // A missing or blank join code fails this step, because the join request is
                    // built from it.
                    if (!response.isSuccessful || body == null || !body.ok || joinCode.isNullOrBlank()) {
                        onError(readErrorCode(response) ?: "COMMUNICATION_SESSION_OPEN_FAILED")
                        return
                    }

                    // Space data for the next step comes from this response first and from the
                    // caller's fallback second.
                    joinAndFetchAuthorized(
                        authorization = authorization,
                        currentUserId = currentUserId,
                        joinCode = joinCode,
                        fallbackSpace = body.data?.space ?: fallbackSpace,
                        onSuccess = onSuccess,
                        onError = onError
                    )
                }

                override fun onFailure(call: Call<CommunicationResponse>, throwable: Throwable) {
                    onError("NETWORK_ERROR")
                }
            })
    }

    /**
     * Third step: joins by code and, once a session id and a space are known, fetches the token.
     */
    private fun joinAndFetchAuthorized(
        authorization: String,
        currentUserId: String?,
        joinCode: String,
        fallbackSpace: CommunicationSpace?,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioApiClient.service.joinCommunicationSession(
            authorization,
            JoinCommunicationSessionRequest(joinCode)
        ).enqueue(object : Callback<CommunicationResponse> {
            override fun onResponse(
                call: Call<CommunicationResponse>,
                response: Response<CommunicationResponse>
            ) {
                val body = response.body()
                val session = body?.data?.session
                val sessionId = session?.id
                // Precedence is the join response's space, then whatever the caller passed. With
                // joinByCode that fallback is null; with openSpaceAndJoin it is the open
                // response's space or the original argument.
                val space = body?.data?.space ?: fallbackSpace
                if (!response.isSuccessful || body == null || !body.ok || session == null || sessionId.isNullOrBlank() || space == null) {
                    onError(readErrorCode(response) ?: "COMMUNICATION_SESSION_JOIN_FAILED")
                    return
                }

                fetchRtcTokenForJoin(
                    authorization = authorization,
                    currentUserId = currentUserId,
                    space = space,
                    session = session,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }

            override fun onFailure(call: Call<CommunicationResponse>, throwable: Throwable) {
                onError("NETWORK_ERROR")
            }
        })
    }

    /**
     * Final step: validates the merged data, requests the session's RTC token and assembles the
     * RtcJoin.
     */
    private fun fetchRtcTokenForJoin(
        authorization: String,
        currentUserId: String?,
        space: CommunicationSpace,
        session: CommunicationSession,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        val sessionId = session.id
        val joinCode = session.joinCode
        val spaceId = space.id
        val spaceKind = space.kind
        val spaceName = space.name
        // Runs before the token request, so a kind or name missing from every source fails with
        // COMMUNICATION_JOIN_DATA_INVALID without a network call. It is the only error in the
        // chain that never carries a server code.
        if (sessionId.isNullOrBlank() || joinCode.isNullOrBlank() || spaceId.isNullOrBlank() || spaceKind.isNullOrBlank() || spaceName.isNullOrBlank()) {
            onError("COMMUNICATION_JOIN_DATA_INVALID")
            return
        }

        BrasaRioApiClient.service.getCommunicationSessionRtcToken(authorization, sessionId)
            .enqueue(object : Callback<RtcTokenResponse> {
                override fun onResponse(
                    call: Call<RtcTokenResponse>,
                    response: Response<RtcTokenResponse>
                ) {
                    val body = response.body()
                    val rtc = body?.data
                    // Same token checks as rtcTokenOnlyCallback, repeated here because success
                    // needs the surrounding space and session to build RtcJoin.
                    if (!response.isSuccessful || body == null || !body.ok || rtc == null ||
                        rtc.token.isNullOrBlank() || rtc.channelName.isNullOrBlank() || rtc.userAccount.isNullOrBlank()
                    ) {
                        onError(readErrorCode(response) ?: "RTC_TOKEN_REQUEST_FAILED")
                        return
                    }

                    // isOwner example: server flag null, currentUserId "u1" and ownerUserId "u1"
                    // give true. A blank currentUserId never matches, so a blank owner id cannot
                    // make a user the owner, and a true server flag wins regardless of ids.
                    onSuccess(
                        RtcJoin(
                            spaceId = spaceId,
                            kind = spaceKind,
                            name = spaceName,
                            publicCode = space.publicCode,
                            ownerUserId = space.ownerUserId,
                            isOwner = space.isOwner == true || (!currentUserId.isNullOrBlank() && currentUserId == space.ownerUserId),
                            sessionId = sessionId,
                            joinCode = joinCode,
                            rtcRoomName = session.rtcRoomName,
                            rtc = rtc
                        )
                    )
                }

                override fun onFailure(call: Call<RtcTokenResponse>, throwable: Throwable) {
                    onError("NETWORK_ERROR")
                }
            })
    }

    /**
     * Used by renewSessionRtcToken; it calls the same endpoint as the join step but returns only
     * the token data.
     */
    private fun fetchRtcTokenOnly(
        authorization: String,
        sessionId: String,
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioApiClient.service.getCommunicationSessionRtcToken(authorization, sessionId)
            .enqueue(rtcTokenOnlyCallback(onSuccess, onError))
    }

    /**
     * Builds the callback shared by session and pair token renewals, requiring a non-blank token,
     * channel name and user account.
     */
    private fun rtcTokenOnlyCallback(
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ): Callback<RtcTokenResponse> {
        return object : Callback<RtcTokenResponse> {
            override fun onResponse(
                call: Call<RtcTokenResponse>,
                response: Response<RtcTokenResponse>
            ) {
                val body = response.body()
                val rtc = body?.data
                if (!response.isSuccessful || body == null || !body.ok || rtc == null ||
                    rtc.token.isNullOrBlank() || rtc.channelName.isNullOrBlank() || rtc.userAccount.isNullOrBlank()
                ) {
                    onError(readErrorCode(response) ?: "RTC_TOKEN_REQUEST_FAILED")
                    return
                }
                onSuccess(rtc)
            }

            override fun onFailure(call: Call<RtcTokenResponse>, throwable: Throwable) {
                onError("NETWORK_ERROR")
            }
        }
    }

    /**
     * Used only by createPrivatePair; a pair without a non-blank id is treated as failure.
     */
    private fun privatePairCallback(
        onSuccess: (CommunicationPrivatePair) -> Unit,
        onError: (String) -> Unit
    ): Callback<PrivatePairResponse> {
        return object : Callback<PrivatePairResponse> {
            override fun onResponse(
                call: Call<PrivatePairResponse>,
                response: Response<PrivatePairResponse>
            ) {
                val body = response.body()
                val pair = body?.data?.pair
                if (!response.isSuccessful || body == null || !body.ok || pair == null || pair.id.isNullOrBlank()) {
                    onError(readErrorCode(response) ?: "PRIVATE_PAIR_REQUEST_FAILED")
                    return
                }
                onSuccess(pair)
            }

            override fun onFailure(call: Call<PrivatePairResponse>, throwable: Throwable) {
                onError("NETWORK_ERROR")
            }
        }
    }

    /**
     * Turns an authenticated session into the "Bearer <token>" header that every request here
     * needs; auth errors go straight to onError and no request is made.
     */
    private fun withFreshAccessToken(
        context: Context,
        displayName: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioAuthManager.ensureAuthenticated(
            context = context,
            displayName = displayName,
            onSuccess = { session -> onSuccess("Bearer ${session.accessToken}") },
            onError = onError
        )
    }

    /**
     * Only the ok flag of the body is checked; success carries no data to the caller.
     */
    private fun simpleCallback(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): Callback<GenericActionResponse> {
        return object : Callback<GenericActionResponse> {
            override fun onResponse(
                call: Call<GenericActionResponse>,
                response: Response<GenericActionResponse>
            ) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.ok) {
                    onError(readErrorCode(response) ?: "COMMUNICATION_ACTION_FAILED")
                    return
                }
                onSuccess()
            }

            override fun onFailure(call: Call<GenericActionResponse>, throwable: Throwable) {
                onError("NETWORK_ERROR")
            }
        }
    }

    /**
     * Retrofit leaves body() null for non-2xx responses, so the typed branch finds codes only in
     * 2xx replies whose ok flag is false. Error statuses are read from errorBody() instead.
     */
    private fun readErrorCode(response: Response<*>): String? {
        val body = response.body()
        val bodyError = when (body) {
            is CommunicationResponse -> body.error?.code
            is CommunicationSpacesResponse -> body.error?.code
            is CommunicationParticipantsResponse -> body.error?.code
            is PrivatePairResponse -> body.error?.code
            is RtcTokenResponse -> body.error?.code
            is VoiceStateResponse -> body.error?.code
            is GenericActionResponse -> body.error?.code
            else -> null
        }
        // A code from the typed body wins over anything in the error body.
        if (bodyError != null) return bodyError

        return try {
            // string() consumes the error body, so it can be read only once. An empty or
            // unparseable body gives null, and any read or parse exception also gives null, so
            // callers fall back to their default code.
            val raw = response.errorBody()?.string().orEmpty()
            gson.fromJson(raw, ErrorEnvelope::class.java)?.error?.code
        } catch (_: Exception) {
            null
        }
    }
}
