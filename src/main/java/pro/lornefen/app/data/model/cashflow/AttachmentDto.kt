package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/**
 * Вложение записи кэшфлоу. `previewUrl` может быть `null`, тогда превью нет.
 */
@Serializable
data class AttachmentDto(
    val id: String,
    val fileName: String,
    val fileSize: Long = 0,
    val mimeType: String = "application/octet-stream",
    val kind: String = "other",
    val uploaderName: String = "",
    val createdAt: String = "",
    val previewUrl: String? = null,
) {
    /**
     * True only when kind is "image" and a preview exists; an image without previewUrl counts as
     * non-image.
     */
    val isImage get() = kind == "image" && previewUrl != null
}
