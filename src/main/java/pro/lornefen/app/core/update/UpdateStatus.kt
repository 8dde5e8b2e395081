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
