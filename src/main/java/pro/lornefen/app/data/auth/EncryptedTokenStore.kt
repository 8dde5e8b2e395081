/*
 * Keeps the session's access token, refresh token and organization id in an encrypted preferences
 * file. Key names are encrypted deterministically with AES-256-SIV and values with AES-256-GCM,
 * under a master key. Each property getter reads its string back, or null if it is absent. Each
 * setter writes its value, or removes the entry when given null. clear wipes the whole file in one
 * edit.
 */
package pro.lornefen.app.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/// Stores the access/refresh tokens and organization id in EncryptedSharedPreferences
/// (AES-256-GCM master key in the Android Keystore).
class EncryptedTokenStore(context: Context) : TokenStore {
    private val prefs: SharedPreferences

    /**
     * The master key has to be built first because create needs it to encrypt and decrypt every
     * entry in the file.
     */
    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            "lornefen_secure_tokens",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun get(k: String): String? = prefs.getString(k, null)

    // A null value removes the key.
    private fun set(k: String, v: String?) {
        // The core-ktx edit block applies asynchronously by default, so the write is visible in
        // memory at once but reaches disk later.
        prefs.edit { if (v == null) remove(k) else putString(k, v) }
    }

    override var accessToken: String?
        get() = get(KEY_ACCESS)
        set(value) = set(KEY_ACCESS, value)

    override var refreshToken: String?
        get() = get(KEY_REFRESH)
        set(value) = set(KEY_REFRESH, value)

    override var organizationId: String?
        get() = get(KEY_ORG)
        set(value) = set(KEY_ORG, value)

    override fun clear() {
        // Removes every entry in the file, which through this class only ever holds the three keys
        // below.
        prefs.edit { clear() }
    }

    private companion object {
        const val KEY_ACCESS = "accessToken"
        const val KEY_REFRESH = "refreshToken"
        const val KEY_ORG = "organizationId"
    }
}
