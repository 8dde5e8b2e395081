/*
 * Stores each preference under its own key in one private SharedPreferences file. Nullable strings
 * go through str and put, while booleans and the clock offset use typed getters whose defaults
 * apply whenever a key is absent. Every write ends with apply(), which updates the in-memory map
 * at once and saves to disk in the background.
 */
package pro.lornefen.app.data.prefs

import android.content.Context
import android.content.SharedPreferences
import pro.lornefen.app.data.model.auth.AppView

/** [AppPreferences] backed by a private plain SharedPreferences file. */
class SharedPrefsAppPreferences(
    context: Context,
) : AppPreferences {
    /**
     * Using the application context keeps this store from holding on to whichever Activity or
     * Service created it.
     */
    private val prefs =
        context.applicationContext
            .getSharedPreferences("lornefen_prefs", Context.MODE_PRIVATE)

    private fun str(k: String) = prefs.getString(k, null)

    // A null value removes the key instead of storing it
    private fun put(
        k: String,
        v: String?,
    ) = prefs.edit().apply { if (v == null) remove(k) else putString(k, v) }.apply()

    /**
     * The enum is saved by its name; if a saved name matches no AppView constant, valueOf throws
     * and runCatching turns that into null.
     */
    override var selectedView: AppView?
        get() = str(KEY_VIEW)?.let { runCatching { AppView.valueOf(it) }.getOrNull() }
        set(v) = put(KEY_VIEW, v?.name)
    /**
     * A key that was never written reads as true, so the live API stays on until it is explicitly
     * turned off.
     */
    override var useLiveAPI: Boolean
        get() = prefs.getBoolean(KEY_LIVE, true)
        set(v) = prefs.edit().putBoolean(KEY_LIVE, v).apply()
    override var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIO, false)
        set(v) = prefs.edit().putBoolean(KEY_BIO, v).apply()
    override var biometricOffered: Boolean
        get() = prefs.getBoolean(KEY_OFFERED, false)
        set(v) = prefs.edit().putBoolean(KEY_OFFERED, v).apply()
    override var displayName: String?
        get() = str(KEY_NAME)
        set(v) = put(KEY_NAME, v)
    override var email: String?
        get() = str(KEY_EMAIL)
        set(v) = put(KEY_EMAIL, v)
    override var organizationName: String?
        get() = str(KEY_ORG)
        set(v) = put(KEY_ORG, v)
    override var organizationTimezone: String?
        get() = str(KEY_ORG_TZ)
        set(v) = put(KEY_ORG_TZ, v)
    override var organizationCurrency: String?
        get() = str(KEY_ORG_CURRENCY)
        set(v) = put(KEY_ORG_CURRENCY, v)
    override var kioskDeviceId: String?
        get() = str(KEY_KIOSK_DEVICE_ID)
        set(v) = put(KEY_KIOSK_DEVICE_ID, v)
    override var kioskDeviceName: String?
        get() = str(KEY_KIOSK_DEVICE_NAME)
        set(v) = put(KEY_KIOSK_DEVICE_NAME, v)
    /**
     * An absent key reads as 0L.
     */
    override var kioskClockOffsetMs: Long
        get() = prefs.getLong(KEY_KIOSK_CLOCK_OFFSET_MS, 0L)
        set(v) = prefs.edit().putLong(KEY_KIOSK_CLOCK_OFFSET_MS, v).apply()

    /**
     * Removes all six session keys in one edit so they are cleared together; the live, biometric
     * and kiosk keys stay.
     */
    override fun clearSession() {
        prefs.edit()
            .remove(KEY_VIEW)
            .remove(KEY_NAME)
            .remove(KEY_EMAIL)
            .remove(KEY_ORG)
            .remove(KEY_ORG_TZ)
            .remove(KEY_ORG_CURRENCY)
            .apply()
    }

    /**
     * These strings are the stored key names, so renaming one leaves values already saved under
     * the old name unread.
     */
    private companion object {
        const val KEY_VIEW = "selectedView"
        const val KEY_LIVE = "useLiveAPI"
        const val KEY_BIO = "biometricEnabled"
        const val KEY_OFFERED = "biometricOffered"
        const val KEY_NAME = "displayName"
        const val KEY_EMAIL = "email"
        const val KEY_ORG = "organizationName"
        const val KEY_ORG_TZ = "organizationTimezone"
        const val KEY_ORG_CURRENCY = "organizationCurrency"
        const val KEY_KIOSK_DEVICE_ID = "kioskDeviceId"
        const val KEY_KIOSK_DEVICE_NAME = "kioskDeviceName"
        const val KEY_KIOSK_CLOCK_OFFSET_MS = "kioskClockOffsetMs"
    }
}
