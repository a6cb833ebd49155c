/*
 * Keeps a local PIN as a salted SHA-256 digest, together with a biometric flag, in encrypted
 * shared preferences. Each public method opens the store again through prefs. setPin writes the
 * salt, the digest and both flags in one edit. verifyPin recomputes the digest with the stored
 * salt and compares it with the saved one, and clearPin removes salt and digest and turns both
 * flags off.
 */
package click.payrun.app

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom

object SecureAuthStore {
    private const val PREFS = "payrun_secure_auth"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PIN_SALT = "pin_salt"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_HAS_PIN = "has_pin"

    /**
     * Builds the master key and the encrypted preferences on every call. If either step throws, it
     * returns ordinary private preferences named with _fallback appended, which is a separate file
     * from the encrypted one.
     */
    private fun prefs(context: Context) = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        context.getSharedPreferences("${PREFS}_fallback", Context.MODE_PRIVATE)
    }

    fun hasPin(context: Context): Boolean = prefs(context).getBoolean(KEY_HAS_PIN, false)

    fun isBiometricEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    }

    fun setPin(context: Context, pin: String) {
        // A fresh 16-byte salt on each call means that setting the same PIN twice stores two
        // different digests.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hashPin(pin, salt)
        prefs(context).edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .putBoolean(KEY_HAS_PIN, true)
            .putBoolean(KEY_BIOMETRIC_ENABLED, true)
            .apply()
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        val p = prefs(context)
        // Returns false when the salt or the digest is absent, as happens before any setPin or
        // after clearPin.
        val saltB64 = p.getString(KEY_PIN_SALT, null) ?: return false
        val hashB64 = p.getString(KEY_PIN_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        val actual = hashPin(pin, salt)
        return expected.contentEquals(actual)
    }

    fun clearPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .putBoolean(KEY_HAS_PIN, false)
            .putBoolean(KEY_BIOMETRIC_ENABLED, false)
            .apply()
    }

    /**
     * setPin and verifyPin both go through here, so the input order must stay fixed: SHA-256 over
     * the salt followed by the UTF-8 bytes of the PIN, giving 32 bytes.
     */
    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        md.update(pin.toByteArray(Charsets.UTF_8))
        return md.digest()
    }
}
