/*
 * Serializable deletion result; a missing deleted field decodes as true.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class DeletedResponse(val deleted: Boolean = true)
