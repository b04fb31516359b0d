/*
 * Gives this installation a stable identity: a random UUID kept in shared preferences and a P-256
 * signing key pair kept in the Android Keystore under a fixed alias. The key is created lazily,
 * because the public key and signing methods call ensureKeyPair before reading it back by alias.
 * The public key is exported as a 65-byte uncompressed point, either raw, as unpadded URL-safe
 * base64, or as a SHA-256 hex fingerprint. Payloads are signed inside the keystore, and the
 * private key is used only through Signature.
 */
package it.brasario.app.backend

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

object BrasaRioDeviceIdentity {
    private const val PREFS_NAME = "MotoLinkPrefs"
    private const val INSTALLATION_ID_KEY = "brasarioInstallationId"
    private const val KEY_ALIAS = "brasario_device_p256_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    fun getOrCreateInstallationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored id that is blank counts as missing and is replaced.
        prefs.getString(INSTALLATION_ID_KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }

        // The new id is saved asynchronously and returned at once.
        val created = UUID.randomUUID().toString().lowercase()
        prefs.edit().putString(INSTALLATION_ID_KEY, created).apply()
        return created
    }

    /** Crea la coppia di chiavi P-256 nell'Android Keystore se non esiste già. */
    @Synchronized
    fun ensureKeyPair() {
        // @Synchronized lets concurrent first callers run one at a time, so the later one finds
        // the alias and returns instead of generating a second pair.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return
        }

        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        // The key may only sign, with SHA-256 digests, and needs no user authentication.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()

        keyPairGenerator.initialize(spec)
        // The result is discarded; the keystore stores the pair under KEY_ALIAS, and later calls
        // read it back from there.
        keyPairGenerator.generateKeyPair()
    }

    /** Chiave pubblica EC P-256 in formato X9.63 non compresso (65 byte). */
    fun getPublicKeyX963(): ByteArray {
        ensureKeyPair()
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The public key comes from the certificate the keystore holds for the alias.
        val certificate = keyStore.getCertificate(KEY_ALIAS)
            ?: throw IllegalStateException("Chiave pubblica BrasaRio non disponibile")
        val ecPublicKey = certificate.publicKey as? ECPublicKey
            ?: throw IllegalStateException("Chiave BrasaRio non \u00e8 EC")

        val x = coordinateTo32Bytes(ecPublicKey.w.affineX)
        val y = coordinateTo32Bytes(ecPublicKey.w.affineY)

        // Layout: 0x04 at index 0 marks an uncompressed point, X fills indexes 1 to 32, and Y
        // fills indexes 33 to 64.
        val out = ByteArray(65)
        out[0] = 0x04.toByte()
        System.arraycopy(x, 0, out, 1, 32)
        System.arraycopy(y, 0, out, 33, 32)
        return out
    }

    fun getPublicKeyX963B64Url(): String = base64Url(getPublicKeyX963())

    fun getKeyFingerprintSha256(): String {
        // Hashing the 65-byte encoding gives 32 bytes, which are printed as 64 lowercase hex
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(getPublicKeyX963())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Firma ECDSA P-256 (SHA-256) del payload, in base64url. */
    fun signPayloadB64Url(payload: String): String {
        ensureKeyPair()
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val privateKey = (keyStore.getKey(KEY_ALIAS, null) as? PrivateKey)
            ?: throw IllegalStateException("Chiave privata BrasaRio non disponibile")

        // SHA256withECDSA hashes the UTF-8 bytes and returns the signature in DER encoding, not as
        // fixed-length r and s values.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(payload.toByteArray(StandardCharsets.UTF_8))
        }.sign()

        return base64Url(signature)
    }

    /**
     * The URL-safe alphabet uses "-" and "_", with no line breaks and no "=" padding, so a 65-byte
     * key becomes 87 characters.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * BigInteger.toByteArray gives minimal big-endian two's complement. A coordinate with its top
     * bit set gains a leading zero byte, making 33 bytes, and that byte is dropped. A coordinate
     * with leading zero bytes comes out shorter; 31 bytes, for example, are copied to offset 1,
     * leaving one zero in front.
     */
    private fun coordinateTo32Bytes(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        return when {
            bytes.size == 32 -> bytes
            bytes.size == 33 && bytes[0] == 0.toByte() -> bytes.copyOfRange(1, 33)
            bytes.size < 32 -> ByteArray(32).also { System.arraycopy(bytes, 0, it, 32 - bytes.size, bytes.size) }
            else -> throw IllegalStateException("Coordinata P-256 non valida")
        }
    }
}
