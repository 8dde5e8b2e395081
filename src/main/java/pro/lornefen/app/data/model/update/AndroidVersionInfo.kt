package pro.lornefen.app.data.model.update

import kotlinx.serialization.Serializable

/**
 * The current Android release: version, APK location and its SHA-256 checksum.
 * Release notes and the minimum supported version code are optional.
 */
@Serializable
data class AndroidVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String = "",
    val minSupportedVersionCode: Int = 0,
)
