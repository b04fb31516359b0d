/*
 * Persists a login session in private SharedPreferences. The session id, access token and expiry
 * times are stored as plain values, while the refresh token is encrypted with AES-GCM using a key
 * held in the Android Keystore. saveSession and updateAccessSession both pass the refresh token
 * through encrypt, which yields ciphertext and IV stored under two keys. getRefreshToken reads
 * both back and decrypt reverses them with the same keystore key. Support code and user id live in
 * the same preferences file but survive clearSession.
 */
package it.brasario.app.backend

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object BrasaRioSessionStore {

    private const val PREFS_NAME = "MotoLinkPrefs"

    private const val SESSION_ID_KEY = "brasarioSessionId"
    private const val ACCESS_TOKEN_KEY = "brasarioAccessToken"
    private const val ACCESS_TOKEN_EXPIRES_AT_KEY = "brasarioAccessTokenExpiresAt"
    /**
     * Holds Base64 ciphertext, which can only be decrypted together with the IV stored under
     * REFRESH_TOKEN_IV_KEY.
     */
    private const val REFRESH_TOKEN_KEY = "brasarioRefreshTokenEncrypted"
    private const val REFRESH_TOKEN_IV_KEY = "brasarioRefreshTokenIv"
    private const val REFRESH_TOKEN_EXPIRES_AT_KEY = "brasarioRefreshTokenExpiresAt"

    private const val SUPPORT_CODE_KEY = "brasarioSupportCode"
    private const val USER_ID_KEY = "brasarioUserId"

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Alias of the keystore key; changing it makes getOrCreateAesKey generate a new key, so
     * refresh tokens already stored could no longer be decrypted.
     */
    private const val KEY_ALIAS = "brasario_session_aes_v1"

    /**
     * Writes a full session in one editor batch. A missing id, access token or refresh token
     * throws IllegalStateException before anything is written, and null expiry times are stored as
     * 0.
     */
    fun saveSession(
        context: Context,
        session: BrasaRioSession,
        supportCode: String?,
        userId: String?
    ) {
        val sessionId = session.id ?: error("Session ID mancante")
        val accessToken = session.accessToken ?: error("Access token mancante")
        val refreshToken = session.refreshToken ?: error("Refresh token mancante")

        val encryptedRefreshToken = encrypt(refreshToken)

        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(SESSION_ID_KEY, sessionId)
            .putString(ACCESS_TOKEN_KEY, accessToken)
            .putLong(ACCESS_TOKEN_EXPIRES_AT_KEY, session.accessTokenExpiresAt ?: 0L)
            .putString(REFRESH_TOKEN_KEY, encryptedRefreshToken.cipherText)
            .putString(REFRESH_TOKEN_IV_KEY, encryptedRefreshToken.iv)
            .putLong(REFRESH_TOKEN_EXPIRES_AT_KEY, session.refreshTokenExpiresAt ?: 0L)
            .apply {
                // This apply is Kotlin's scope function on the editor, while the final apply()
                // commits asynchronously. A null or blank support code or user id is skipped, so
                // any value stored earlier stays in place.
                supportCode?.takeIf { it.isNotBlank() }?.let {
                    putString(SUPPORT_CODE_KEY, it)
                }

                userId?.takeIf { it.isNotBlank() }?.let {
                    putString(USER_ID_KEY, it)
                }
            }
            .apply()
    }

    /**
     * Partial update: each null field leaves its stored value unchanged, so a session carrying
     * only a new access token and expiry keeps the old refresh token.
     */
    fun updateAccessSession(
        context: Context,
        session: BrasaRioSession
    ) {
        val editor = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()

        session.id?.let {
            editor.putString(SESSION_ID_KEY, it)
        }

        session.accessToken?.let {
            editor.putString(ACCESS_TOKEN_KEY, it)
        }

        session.accessTokenExpiresAt?.let {
            editor.putLong(ACCESS_TOKEN_EXPIRES_AT_KEY, it)
        }

        session.refreshToken?.let {
            // Each encryption gets a fresh IV, so ciphertext and IV are always replaced together.
            val encrypted = encrypt(it)
            editor.putString(REFRESH_TOKEN_KEY, encrypted.cipherText)
            editor.putString(REFRESH_TOKEN_IV_KEY, encrypted.iv)
        }

        session.refreshTokenExpiresAt?.let {
            editor.putLong(REFRESH_TOKEN_EXPIRES_AT_KEY, it)
        }

        editor.apply()
    }

    fun getSessionId(context: Context): String? {
        return prefs(context).getString(SESSION_ID_KEY, null)
    }

    fun getAccessToken(context: Context): String? {
        return prefs(context).getString(ACCESS_TOKEN_KEY, null)
    }

    /**
     * Returns 0 both when nothing is stored and when the session was saved without an access
     * expiry.
     */
    fun getAccessTokenExpiresAt(context: Context): Long {
        return prefs(context).getLong(ACCESS_TOKEN_EXPIRES_AT_KEY, 0L)
    }

    /**
     * Returns null when either the ciphertext or the IV is missing. Otherwise decrypt may throw if
     * the keystore key has changed or the stored bytes fail the GCM tag check.
     */
    fun getRefreshToken(context: Context): String? {
        val sharedPreferences = prefs(context)

        val encryptedToken = sharedPreferences.getString(REFRESH_TOKEN_KEY, null)
            ?: return null

        val iv = sharedPreferences.getString(REFRESH_TOKEN_IV_KEY, null)
            ?: return null

        return decrypt(
            cipherText = encryptedToken,
            iv = iv
        )
    }

    /**
     * Returns 0 both when nothing is stored and when the session was saved without a refresh
     * expiry.
     */
    fun getRefreshTokenExpiresAt(context: Context): Long {
        return prefs(context).getLong(REFRESH_TOKEN_EXPIRES_AT_KEY, 0L)
    }

    fun saveSupportCode(
        context: Context,
        supportCode: String
    ) {
        prefs(context)
            .edit()
            .putString(SUPPORT_CODE_KEY, supportCode)
            .apply()
    }

    fun getSupportCode(context: Context): String? {
        return prefs(context).getString(SUPPORT_CODE_KEY, null)
    }

    fun saveUserId(
        context: Context,
        userId: String
    ) {
        prefs(context)
            .edit()
            .putString(USER_ID_KEY, userId)
            .apply()
    }

    fun getUserId(context: Context): String? {
        return prefs(context).getString(USER_ID_KEY, null)
    }

    /**
     * Removes only the session fields; support code and user id stay stored.
     */
    fun clearSession(context: Context) {
        prefs(context)
            .edit()
            .remove(SESSION_ID_KEY)
            .remove(ACCESS_TOKEN_KEY)
            .remove(ACCESS_TOKEN_EXPIRES_AT_KEY)
            .remove(REFRESH_TOKEN_KEY)
            .remove(REFRESH_TOKEN_IV_KEY)
            .remove(REFRESH_TOKEN_EXPIRES_AT_KEY)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Loads the Android Keystore and reuses the key under KEY_ALIAS. Only when no key exists does
     * it generate an AES key for GCM with no padding and no user authentication, so every encrypt
     * and decrypt call shares one key.
     */
    private fun getOrCreateAesKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey

        if (existingKey != null) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )

        val keyGenParameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build()

        keyGenerator.init(keyGenParameterSpec)

        return keyGenerator.generateKey()
    }

    private fun encrypt(plainText: String): EncryptedValue {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher creates a random one, which is read back from
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateAesKey())

        val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the Base64 on one line and matches the flag decrypt uses.
        val encodedCipherText = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        val encodedIv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)

        return EncryptedValue(
            cipherText = encodedCipherText,
            iv = encodedIv
        )
    }

    private fun decrypt(
        cipherText: String,
        iv: String
    ): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = getOrCreateAesKey()
        val ivBytes = Base64.decode(iv, Base64.NO_WRAP)
        // 128 is the GCM tag length in bits; it must match the tag appended at encryption, or
        // doFinal fails.
        val gcmParameterSpec = GCMParameterSpec(
            128,
            ivBytes
        )

        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            gcmParameterSpec
        )

        val decryptedBytes = cipher.doFinal(
            Base64.decode(cipherText, Base64.NO_WRAP)
        )

        return String(decryptedBytes, Charsets.UTF_8)
    }

    /**
     * Base64 ciphertext and IV from one encryption; both are stored, and both are needed to
     * decrypt.
     */
    private data class EncryptedValue(
        val cipherText: String,
        val iv: String
    )
}
