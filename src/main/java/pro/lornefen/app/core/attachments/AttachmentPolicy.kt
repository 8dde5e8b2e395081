package pro.lornefen.app.core.attachments

/**
 * Политика вложений в клиенте: лимиты на количество и размер и разрешённые MIME-типы.
 */
object AttachmentPolicy {

    /** Лимит вложений на одну проводку. */
    const val MAX_COUNT = 20

    /** Лимит одного вложения (25 МБ). */
    const val MAX_BYTES = 25L * 1024 * 1024

    /** Разрешённые типы вложений. */
    val ALLOWED_MIME: Set<String> = setOf(
        "image/jpeg", "image/png", "image/webp", "image/heic",
        "application/pdf",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",    // .xlsx
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
        "text/csv",
        "text/plain",
    )

    /**
     * Почему файл не принять, либо null, если подходит. [currentCount] — сколько вложений уже
     * выбрано на проводку.
     */
    fun rejection(fileName: String, size: Long, mimeType: String, currentCount: Int): String? = when {
        // Checked first, so once MAX_COUNT files are chosen every further file is rejected
        // whatever its size or type.
        currentCount >= MAX_COUNT -> "Не больше $MAX_COUNT файлов на проводку"
        // Zero and negative sizes both count as empty.
        size <= 0 -> "«$fileName»: файл пустой"
        // Exactly MAX_BYTES (26 214 400 bytes) is still accepted.
        size > MAX_BYTES -> "«$fileName»: файл больше 25 МБ"
        mimeType !in ALLOWED_MIME -> "«$fileName»: тип файла не поддерживается"
        else -> null
    }
}
