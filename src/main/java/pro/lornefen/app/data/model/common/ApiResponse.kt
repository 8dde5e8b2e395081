package pro.lornefen.app.data.model.common

import kotlinx.serialization.Serializable

/** Конверт ответа API: `{ success, data, error, code }`. */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: String? = null,
    val code: String? = null,
)
