/*
 * Serializable result of creating a transfer; a missing id field decodes to its default instead of
 * failing.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class TransferCreated(val id: String = "")
