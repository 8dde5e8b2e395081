/*
 * Serializable account reference; id and name are required, and a missing currencyCode decodes as
 * null.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class TransferAccountRef(
    val id: String,
    val name: String,
    val currencyCode: String? = null
)
