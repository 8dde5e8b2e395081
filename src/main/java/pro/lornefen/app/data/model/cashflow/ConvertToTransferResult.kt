package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/**
 * Результат конвертации в переводы.
 * transferIds — идентификаторы переводов, count — их количество.
 */
@Serializable
data class ConvertToTransferResult(
    val transferIds: List<String> = emptyList(),
    val count: Int = 0
)
