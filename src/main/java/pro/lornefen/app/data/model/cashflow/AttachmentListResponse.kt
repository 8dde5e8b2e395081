package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/**
 * Список вложений записи и признак того, настроено ли хранилище.
 */
@Serializable
data class AttachmentListResponse(
    val attachments: List<AttachmentDto> = emptyList(),
    val storageConfigured: Boolean = true,
)
