package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/**
 * Ответ на финализацию — ID.
 */
@Serializable
data class FinalizeResponse(
    val id: String? = null,
)
