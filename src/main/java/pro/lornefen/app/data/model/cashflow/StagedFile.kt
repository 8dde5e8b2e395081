package pro.lornefen.app.data.model.cashflow

/** Файл, подготовленный к загрузке: имя, размер, MIME-тип и сырые байты. */
class StagedFile(
    val name: String,
    val size: Long,
    val mimeType: String,
    val bytes: ByteArray,
)
