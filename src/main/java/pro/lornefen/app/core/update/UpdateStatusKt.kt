@file:JvmName("UpdateStatusKt")

package pro.lornefen.app.core.update

import pro.lornefen.app.data.model.update.AndroidVersionInfo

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
