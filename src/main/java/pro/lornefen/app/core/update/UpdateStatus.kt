package pro.lornefen.app.core.update

import pro.lornefen.app.data.model.update.AndroidVersionInfo

/**
 * The result of comparing the installed app against the published
 * [AndroidVersionInfo].
 */
sealed interface UpdateStatus {
    /** The installed build is current with (or ahead of) the published one. */
    data object UpToDate : UpdateStatus

    /**
     * An update is pending. `mandatory` is true when the installed build is
     * below `minSupportedVersionCode`.
     */
    data class Available(val info: AndroidVersionInfo, val mandatory: Boolean) : UpdateStatus
}

/**
 * Pure (no Android / IO) mapping from the installed versionCode + the
 * published info to an [UpdateStatus].
 */
fun computeUpdateStatus(installedVersionCode: Int, info: AndroidVersionInfo): UpdateStatus = when {
    // Checked first, so a build at or above versionCode is up to date even when
    // minSupportedVersionCode is set higher.
    installedVersionCode >= info.versionCode -> UpdateStatus.UpToDate
    // Only reached when installed < versionCode. For example, installed 5, min 6, latest 8 gives a
    // mandatory update.
    installedVersionCode < info.minSupportedVersionCode -> UpdateStatus.Available(info, mandatory = true)
    else -> UpdateStatus.Available(info, mandatory = false)
}

/** True when a mandatory update is pending and the app is not in kiosk mode. */
fun shouldShowMandatoryUpdateScreen(status: UpdateStatus?, isKiosk: Boolean): Boolean =
    status is UpdateStatus.Available && status.mandatory && !isKiosk
