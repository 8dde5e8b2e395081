package pro.lornefen.app.feature.cashflow.attachments

import pro.lornefen.app.data.model.cashflow.AttachmentDto

/** Состояние секции вложений одной проводки. */
data class AttachmentsUiState(
    val items: List<AttachmentDto> = emptyList(),
    val storageConfigured: Boolean = true,
    val isLoading: Boolean = false,
    val loadError: String? = null,
    val isUploading: Boolean = false,
    /** Вложение, над которым идёт открытие или удаление. */
    val busyId: String? = null,
    /** Скачанный файл, который UI должен открыть один раз. */
    val opened: OpenedFile? = null,
    /** Разовое сообщение (отказ политики, ошибка открытия/удаления/загрузки). */
    val message: String? = null,
    val confirmDeleteId: String? = null,
)
