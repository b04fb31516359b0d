/*
 * Gets an access token for this installation through a chain of fallbacks: it reuses the stored
 * token, then tries a refresh with the stored session, and finally falls back to a signed
 * device-key challenge that either registers or logs in. BrasaRioSessionStore is the shared state
 * that every step reads and writes. A later call to ensureAuthenticated can reuse what an earlier
 * one saved. Network steps run asynchronously through Retrofit enqueue, and the caller's onSuccess
 * and onError are passed down unchanged so the final step reports the outcome. A challenge must be
 * created before it is completed, because its payload is what gets signed.
 */
package it.brasario.app.backend

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import it.brasario.app.TvApkInstallChannel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The object holds no session state of its own; everything persistent lives in
 * BrasaRioSessionStore and BrasaRioDeviceIdentity.
 */
object BrasaRioAuthManager {

    /**
     * supportCode and userId stay null when neither the server response nor the store supplies
     * them.
     */
    data class AuthResult(
        val accessToken: String,
        val supportCode: String?,
        val userId: String?
    )

    /**
     * Ensures a valid BrasaRio session exists for this installation.
     * Registers or logs in with the device key if needed.
     * Reuses saved user/session when possible.
     *
     * @param displayName name sent on registration.
     */
    fun ensureAuthenticated(
        context: Context,
        displayName: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        /**
         * The trimmed name is the one sent on registration. A name such as "   " is rejected
         * before any key or network work begins.
         */
        val safeName = displayName.trim()
        if (safeName.isBlank()) {
            onError("DISPLAY_NAME_REQUIRED")
            return
        }

        // 1) Ensure device key exists
        try {
            // The key pair must exist before the later fingerprint, signing and public-key calls.
            // A failure here stops the flow with DEVICE_KEY_ERROR.
            BrasaRioDeviceIdentity.ensureKeyPair()
        } catch (_: Exception) {
            onError("DEVICE_KEY_ERROR")
            return
        }

        /**
         * The stored expiry values are compared against this number, so they are treated as Unix
         * seconds.
         */
        val nowSec = System.currentTimeMillis() / 1000

        // 2) Reuse saved access token if still fresh
        val savedToken = BrasaRioSessionStore.getAccessToken(context)
        val savedAccessExp = BrasaRioSessionStore.getAccessTokenExpiresAt(context)
        /**
         * The token must outlive now by more than the 60-second margin. For example, with nowSec
         * 1000, an expiry of 1061 is reused, while 1060 is not and the flow moves on to refresh.
         */
        if (!savedToken.isNullOrBlank() && savedAccessExp > nowSec + ACCESS_TOKEN_RENEW_MARGIN_SECONDS) {
            onSuccess(
                AuthResult(
                    accessToken = savedToken,
                    supportCode = BrasaRioSessionStore.getSupportCode(context),
                    userId = BrasaRioSessionStore.getUserId(context)
                )
            )
            return
        }

        // 3) Try refresh if we have a live refresh token for this installation
        val savedSessionId = BrasaRioSessionStore.getSessionId(context)
        /**
         * If reading the refresh token throws, it is treated as absent, so the flow falls through
         * to device-key auth instead of failing.
         */
        val savedRefresh = try {
            BrasaRioSessionStore.getRefreshToken(context)
        } catch (_: Exception) {
            null
        }
        val refreshExp = BrasaRioSessionStore.getRefreshTokenExpiresAt(context)
        /**
         * All three values are required. The refresh expiry only has to be strictly after now,
         * with no margin.
         */
        if (!savedSessionId.isNullOrBlank() && !savedRefresh.isNullOrBlank() && refreshExp > nowSec) {
            refreshExistingSession(
                context = context,
                displayName = safeName,
                sessionId = savedSessionId,
                refreshToken = savedRefresh,
                onSuccess = onSuccess,
                onError = onError
            )
            return
        }

        // 4) Clear stale session material if refresh is not available
        BrasaRioSessionStore.clearSession(context)

        // 5) Authenticate with the device key (register or login)
        authenticateWithDeviceKey(context, safeName, onSuccess, onError)
    }

    /**
     * A refresh the server rejects is not reported as an error; the method clears the session and
     * re-authenticates with the device key. Only a transport failure ends with NETWORK_ERROR.
     */
    private fun refreshExistingSession(
        context: Context,
        displayName: String,
        sessionId: String,
        refreshToken: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val req = RefreshSessionRequest(sessionId = sessionId, refreshToken = refreshToken)
        BrasaRioApiClient.service.refreshSession(req).enqueue(object : Callback<RefreshSessionResponse> {
            override fun onResponse(call: Call<RefreshSessionResponse>, response: Response<RefreshSessionResponse>) {
                val body = response.body()
                val session = body?.data?.session
                val access = session?.accessToken
                // Any one of these conditions counts as a rejected refresh: an HTTP error, an ok
                // flag of false, or a missing session or access token.
                if (!response.isSuccessful || body == null || !body.ok || session == null || access == null) {
                    // Stored session material is cleared before falling back, as
                    // ensureAuthenticated does before its own device-key step.
                    BrasaRioSessionStore.clearSession(context)
                    // Refresh failed — authenticate again with the installation key
                    authenticateWithDeviceKey(context, displayName, onSuccess, onError)
                    return
                }
                try {
                    // The session is persisted before onSuccess so that the next call can reuse
                    // it. If persisting fails, the caller gets SESSION_STORE_ERROR even though the
                    // server issued a token.
                    BrasaRioSessionStore.updateAccessSession(context, session)
                } catch (e: Exception) {
                    onError("SESSION_STORE_ERROR")
                    return
                }
                // The refresh response is not read for identity, so the support code and user id
                // come from the store.
                onSuccess(
                    AuthResult(
                        accessToken = access,
                        supportCode = BrasaRioSessionStore.getSupportCode(context),
                        userId = BrasaRioSessionStore.getUserId(context)
                    )
                )
            }

            override fun onFailure(call: Call<RefreshSessionResponse>, t: Throwable) {
                onError("NETWORK_ERROR")
            }
        })
    }

    /**
     * Signed auth: challenge → sign payload → register or login.
     * Registers when no saved support code or user id exists, otherwise logs in.
     */
    private fun authenticateWithDeviceKey(
        context: Context,
        displayName: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // Either stored value alone is enough to choose login over registration.
        val hasUserHint = !BrasaRioSessionStore.getSupportCode(context).isNullOrBlank() ||
            !BrasaRioSessionStore.getUserId(context).isNullOrBlank()

        if (!hasUserHint) {
            // Only the register path may fall back, once, to a login challenge.
            requestChallenge(
                context = context,
                displayName = displayName,
                purpose = "register",
                allowRegisterFallback = true,
                onSuccess = onSuccess,
                onError = onError
            )
        } else {
            requestChallenge(
                context = context,
                displayName = displayName,
                purpose = "login",
                allowRegisterFallback = false,
                onSuccess = onSuccess,
                onError = onError
            )
        }
    }

    /**
     * The purpose string is sent to the server and also decides later which completion endpoint is
     * called.
     */
    private fun requestChallenge(
        context: Context,
        displayName: String,
        purpose: String,
        allowRegisterFallback: Boolean,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // The same installationId and fingerprint are sent with the challenge and reused in the
        // completion request.
        val installationId = BrasaRioDeviceIdentity.getOrCreateInstallationId(context)
        val fp = try {
            BrasaRioDeviceIdentity.getKeyFingerprintSha256()
        } catch (e: Exception) {
            onError("DEVICE_KEY_ERROR")
            return
        }
        val req = AuthChallengeRequest(
            purpose = purpose,
            installationId = installationId,
            keyFingerprintSha256 = fp
        )
        BrasaRioApiClient.service.createAuthChallenge(req).enqueue(object : Callback<AuthChallengeResponse> {
            override fun onResponse(call: Call<AuthChallengeResponse>, response: Response<AuthChallengeResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.ok) {
                    val code = readErrorCode(response)
                    // If the server reports the installation as already registered, the method
                    // retries as login with fallback disabled, so the switch happens at most once
                    // and cannot loop.
                    if (purpose == "register" && allowRegisterFallback && code == "INSTALLATION_ALREADY_REGISTERED") {
                        requestChallenge(context, displayName, "login", allowRegisterFallback = false, onSuccess, onError)
                        return
                    }
                    // The code is null when the error body is empty or cannot be parsed, and then
                    // the generic code is used.
                    onError(code ?: "AUTH_CHALLENGE_FAILED")
                    return
                }
                val challengeId = body.data?.challengeId
                val payloadB64Url = body.data?.signingPayload
                // Both values are required, because the payload is signed and the challenge id
                // identifies it on completion.
                if (challengeId.isNullOrBlank() || payloadB64Url.isNullOrBlank()) {
                    onError("AUTH_CHALLENGE_INVALID")
                    return
                }
                completeChallenge(
                    context = context,
                    displayName = displayName,
                    purpose = purpose,
                    challengeId = challengeId,
                    signingPayload = payloadB64Url,
                    installationId = installationId,
                    fingerprint = fp,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }

            override fun onFailure(call: Call<AuthChallengeResponse>, t: Throwable) {
                onError("NETWORK_ERROR")
            }
        })
    }

    private fun completeChallenge(
        context: Context,
        displayName: String,
        purpose: String,
        challengeId: String,
        signingPayload: String,
        installationId: String,
        fingerprint: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // The payload is signed exactly as received from the challenge response.
        val sig = try {
            BrasaRioDeviceIdentity.signPayloadB64Url(signingPayload)
        } catch (e: Exception) {
            onError("SIGNATURE_ERROR")
            return
        }
        // Any purpose other than "register" completes as a login.
        if (purpose == "register") {
            completeRegistration(context, displayName, challengeId, installationId, fingerprint, sig, onSuccess, onError)
        } else {
            completeLogin(context, challengeId, installationId, fingerprint, sig, onSuccess, onError)
        }
    }

    /**
     * Registration ticket: first the saved preference, then TvApkInstallChannel.
     */
    private fun readInstallTicketForRegistration(context: Context): String? {
        // A valid ticket is the literal prefix TVI1_ followed by exactly 43 letters, digits,
        // underscores or hyphens. If no source yields a match, the result is null and registration
        // goes ahead without a ticket.
        val ticketRegex = Regex("^TVI1_[A-Za-z0-9_-]{43}$")
        val prefs = context.getSharedPreferences("MotoLinkPrefs", Context.MODE_PRIVATE)
        // A saved value that fails the pattern is ignored, and the installed-APK channel is tried
        // next.
        prefs.getString("tvPointInstallTicket", null)?.takeIf { ticketRegex.matches(it) }?.let { return it }
        return try {
            TvApkInstallChannel.readFromInstalledApk(context)?.takeIf { ticketRegex.matches(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun completeRegistration(
        context: Context,
        displayName: String,
        challengeId: String,
        installationId: String,
        fingerprint: String,
        signature: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // The public key is sent only on registration; the login request carries just the
        // fingerprint and signature.
        val pubKey = try {
            BrasaRioDeviceIdentity.getPublicKeyX963B64Url()
        } catch (e: Exception) {
            onError("PUBLIC_KEY_ERROR")
            return
        }
        val req = RegisterCompleteRequest(
            challengeId = challengeId,
            installationId = installationId,
            keyFingerprintSha256 = fingerprint,
            displayName = displayName,
            platform = "android",
            appVersion = getAppVersion(context),
            publicKeyX963B64Url = pubKey,
            signatureB64Url = signature,
            friendInstallTicket = readInstallTicketForRegistration(context)
        )
        BrasaRioApiClient.service.completeRegistration(req).enqueue(authCompleteCallback(context, onSuccess, onError))
    }

    private fun completeLogin(
        context: Context,
        challengeId: String,
        installationId: String,
        fingerprint: String,
        signature: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val req = LoginCompleteRequest(
            challengeId = challengeId,
            installationId = installationId,
            keyFingerprintSha256 = fingerprint,
            appVersion = getAppVersion(context),
            signatureB64Url = signature
        )
        BrasaRioApiClient.service.completeLogin(req).enqueue(authCompleteCallback(context, onSuccess, onError))
    }

    /**
     * Registration and login share this handler, so both save the session and report results the
     * same way.
     */
    private fun authCompleteCallback(
        context: Context,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ): Callback<AuthCompleteResponse> = object : Callback<AuthCompleteResponse> {
        override fun onResponse(call: Call<AuthCompleteResponse>, response: Response<AuthCompleteResponse>) {
            val body = response.body()
            val session = body?.data?.session
            val token = session?.accessToken
            val user = body?.data?.user
            // A blank token is treated like a missing one and reported as a failure.
            if (!response.isSuccessful || body == null || !body.ok || session == null || token.isNullOrBlank()) {
                val code = readErrorCode(response)
                onError(code ?: "AUTH_COMPLETE_FAILED")
                return
            }
            try {
                // The user block may be absent, in which case null support code and user id are
                // passed to saveSession.
                BrasaRioSessionStore.saveSession(context, session, user?.supportCode, user?.id)
            } catch (e: Exception) {
                onError("SESSION_STORE_ERROR")
                return
            }
            onSuccess(
                AuthResult(
                    accessToken = token,
                    supportCode = user?.supportCode ?: BrasaRioSessionStore.getSupportCode(context),
                    userId = user?.id ?: BrasaRioSessionStore.getUserId(context)
                )
            )
        }

        override fun onFailure(call: Call<AuthCompleteResponse>, t: Throwable) {
            onError("NETWORK_ERROR")
        }
    }

    /**
     * Only error.code is ever read from this envelope. The defaults let Gson build it from partial
     * JSON.
     */
    private data class ErrorEnvelope(
        val ok: Boolean = false,
        val error: ApiError? = null,
        val requestId: String? = null
    )

    private val gson = Gson()
    private const val ACCESS_TOKEN_RENEW_MARGIN_SECONDS = 60L

    /**
     * The error body is read as a string, and any failure (a missing or blank body, or malformed
     * JSON) yields null, so callers fall back to their own error code.
     */
    private fun readErrorCode(response: Response<*>): String? {
        return try {
            val raw = response.errorBody()?.string()
            if (raw.isNullOrBlank()) null else gson.fromJson(raw, ErrorEnvelope::class.java)?.error?.code
        } catch (e: Exception) {
            null
        }
    }

    /**
     * API 33 and above use the PackageInfoFlags overload, while older versions use the deprecated
     * int-flag call. Any exception yields null, which is sent as the app version.
     */
    private fun getAppVersion(context: Context): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0)).versionName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }
        } catch (e: Exception) {
            null
        }
    }
}
