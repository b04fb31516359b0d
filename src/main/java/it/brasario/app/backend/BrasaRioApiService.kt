/*
 * Declares the Retrofit description of the backend's HTTP API, covering authentication and session
 * refresh, usage, friends, points, credits and checkout, and communication spaces, sessions and
 * private pairs. Each method only builds a Call. Nothing reaches the network until the caller
 * executes or enqueues it, and a Call runs once, so a retry needs a clone. Five endpoints take no
 * Authorization header: the four auth calls at the top and the credit catalog. Every other
 * endpoint takes the header value as an argument, so the caller supplies and renews that string.
 * Paths have no leading slash, so Retrofit resolves them relative to the base URL's path.
 */
package it.brasario.app.backend

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface BrasaRioApiService {
    /**
     * The challenge, registration, login and refresh calls send no Authorization header, and
     * whatever identifies the client travels only in the JSON request bodies.
     */
    @POST("v1/auth/challenge")
    fun createAuthChallenge(@Body request: AuthChallengeRequest): Call<AuthChallengeResponse>

    @POST("v1/auth/register/complete")
    fun completeRegistration(@Body request: RegisterCompleteRequest): Call<AuthCompleteResponse>

    @POST("v1/auth/login/complete")
    fun completeLogin(@Body request: LoginCompleteRequest): Call<AuthCompleteResponse>

    @POST("v1/auth/session/refresh")
    fun refreshSession(@Body request: RefreshSessionRequest): Call<RefreshSessionResponse>

    @GET("v1/usage/me")
    fun getMyUsage(@Header("Authorization") authorization: String): Call<UsageResponse>

    @GET("v1/friends/me")
    fun getMyFriends(@Header("Authorization") authorization: String): Call<TvFriendInfoResponse>

    @POST("v1/friends/claim")
    fun claimFriend(@Header("Authorization") authorization: String, @Body request: TvFriendClaimRequest): Call<TvFriendClaimResponse>

    @POST("v1/points/claim")
    fun claimPoint(@Header("Authorization") authorization: String, @Body request: TvPointClaimRequest): Call<TvPointClaimResponse>

    /**
     * This is the only endpoint outside authentication that is built without an Authorization
     * argument, so the catalog request carries no credential.
     */
    @GET("v1/credits/catalog")
    fun getCreditCatalog(): Call<TvCreditCatalogResponse>

    @GET("v1/credits/me")
    fun getMyWalletHistory(@Header("Authorization") authorization: String): Call<TvWalletHistoryResponse>

    /**
     * Checkout sends both the header and a TvCreditCheckoutRequest body, and the server's reply
     * arrives as TvCreditCheckoutResponse.
     */
    @POST("v1/credits/checkout")
    fun createCreditCheckout(
        @Header("Authorization") authorization: String,
        @Body request: TvCreditCheckoutRequest
    ): Call<TvCreditCheckoutResponse>

    @GET("v1/communication-spaces")
    fun listCommunicationSpaces(@Header("Authorization") authorization: String): Call<CommunicationSpacesResponse>

    @POST("v1/communication-spaces")
    fun createCommunicationSpace(
        @Header("Authorization") authorization: String,
        @Body request: CommunicationSpaceRequest
    ): Call<CommunicationResponse>

    /**
     * Retrofit URL-encodes the spaceId argument into the path by default, so a slash inside an id
     * becomes %2F instead of splitting the path into extra segments.
     */
    @POST("v1/communication-spaces/{spaceId}/end")
    fun endCommunicationRide(
        @Header("Authorization") authorization: String,
        @Path("spaceId") spaceId: String
    ): Call<GenericActionResponse>

    /**
     * Deleting a group goes through POST on a /delete path with no body, and it shares
     * GenericActionResponse with the other end, leave and close actions.
     */
    @POST("v1/communication-spaces/{spaceId}/delete")
    fun deleteCommunicationGroup(
        @Header("Authorization") authorization: String,
        @Path("spaceId") spaceId: String
    ): Call<GenericActionResponse>

    @POST("v1/communication-spaces/{spaceId}/sessions")
    fun openCommunicationSession(
        @Header("Authorization") authorization: String,
        @Path("spaceId") spaceId: String
    ): Call<CommunicationResponse>

    /**
     * Join names its target inside JoinCommunicationSessionRequest, while every other session call
     * puts sessionId in the path.
     */
    @POST("v1/communication-sessions/join")
    fun joinCommunicationSession(
        @Header("Authorization") authorization: String,
        @Body request: JoinCommunicationSessionRequest
    ): Call<CommunicationResponse>

    @POST("v1/communication-sessions/{sessionId}/leave")
    fun leaveCommunicationSession(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String
    ): Call<GenericActionResponse>

    @POST("v1/communication-sessions/{sessionId}/close")
    fun closeCommunicationSession(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String
    ): Call<GenericActionResponse>

    /**
     * The heartbeat sends only the header and path id with no body, and returns the generic action
     * result.
     */
    @POST("v1/communication-sessions/{sessionId}/heartbeat")
    fun heartbeatCommunicationSession(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String
    ): Call<GenericActionResponse>

    @POST("v1/communication-sessions/{sessionId}/voice-state")
    fun sendVoiceState(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String,
        @Body request: VoiceStateRequest
    ): Call<VoiceStateResponse>

    /**
     * The session-level token and the private-pair token at the pair endpoint both return
     * RtcTokenResponse, so one handler can process either result.
     */
    @POST("v1/communication-sessions/{sessionId}/rtc-token")
    fun getCommunicationSessionRtcToken(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String
    ): Call<RtcTokenResponse>

    @GET("v1/communication-sessions/{sessionId}/participants")
    fun listCommunicationSessionParticipants(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String
    ): Call<CommunicationParticipantsResponse>

    /**
     * Creation posts to the plural private-pairs path with a CreatePrivatePairRequest body. The
     * singular private-pair GET below takes no body and returns the same PrivatePairResponse type.
     */
    @POST("v1/communication-sessions/{sessionId}/private-pairs")
    fun createPrivatePair(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String,
        @Body request: CreatePrivatePairRequest
    ): Call<PrivatePairResponse>

    @GET("v1/communication-sessions/{sessionId}/private-pair")
    fun getActivePrivatePair(
        @Header("Authorization") authorization: String,
        @Path("sessionId") sessionId: String
    ): Call<PrivatePairResponse>

    @POST("v1/communication-private-pairs/{pairId}/rtc-token")
    fun getPrivatePairRtcToken(
        @Header("Authorization") authorization: String,
        @Path("pairId") pairId: String
    ): Call<RtcTokenResponse>

    /**
     * Closing addresses the pair by its own pairId rather than by the session that contains it.
     */
    @POST("v1/communication-private-pairs/{pairId}/close")
    fun closePrivatePair(
        @Header("Authorization") authorization: String,
        @Path("pairId") pairId: String
    ): Call<GenericActionResponse>
}
