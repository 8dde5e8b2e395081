package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/**
 * Контрагент из справочника.
 */
@Serializable
data class Counterparty(
    val id: String,
    val name: String,
    val inn: String? = null,
    val type: String? = null,
    val notes: String? = null
)
