/*
 * Serializable subproject entry pairing an id with a name.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/**
 * A missing isActive decodes as null, not false.
 */
@Serializable
data class SubprojectNode(
    val id: String,
    val name: String,
    val isActive: Boolean? = null
)
