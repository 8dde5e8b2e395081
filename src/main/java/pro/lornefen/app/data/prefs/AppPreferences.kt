package pro.lornefen.app.data.prefs

import pro.lornefen.app.data.model.auth.AppView

/**
 * Tiny non-secure preference store
 * (live-API toggle, view restore, biometric flag, cached session name/org).
 */
interface AppPreferences {
    /**
     * Null means there is no view to restore.
     */
    var selectedView: AppView?
    var useLiveAPI: Boolean
    var biometricEnabled: Boolean
    var biometricOffered: Boolean
    /**
     * These cached session fields are wiped by clearSession; the kiosk fields below survive it.
     */
    var displayName: String?
    var email: String?
    var organizationName: String?
    var organizationTimezone: String?
    var organizationCurrency: String?

    // Durable, non-secure: label + fixed offset only
    var kioskDeviceId: String?
    var kioskDeviceName: String?
    var kioskClockOffsetMs: Long

    /** Wipe the signed-in session + restore state. Keeps the
     *  live-API toggle, biometric and kiosk settings. */
    fun clearSession()
}
