/*
 * Holds every preference in plain in-memory fields with the same defaults as the
 * SharedPreferences-backed store, so values last only as long as this instance and nothing is
 * written to disk.
 */
package pro.lornefen.app.data.prefs

import pro.lornefen.app.data.model.auth.AppView

class FakeAppPreferences : AppPreferences {
    override var selectedView: AppView? = null
    override var useLiveAPI: Boolean = true
    override var biometricEnabled: Boolean = false
    override var biometricOffered: Boolean = false
    override var displayName: String? = null
    override var email: String? = null
    override var organizationName: String? = null
    override var organizationTimezone: String? = null
    override var organizationCurrency: String? = null
    override var kioskDeviceId: String? = null
    override var kioskDeviceName: String? = null
    override var kioskClockOffsetMs: Long = 0

    /**
     * Resets the same six session fields as the persistent store, leaving the live-API toggle,
     * both biometric flags and the kiosk settings as they were.
     */
    override fun clearSession() {
        selectedView = null; displayName = null; email = null
        organizationName = null; organizationTimezone = null; organizationCurrency = null
    }
}
