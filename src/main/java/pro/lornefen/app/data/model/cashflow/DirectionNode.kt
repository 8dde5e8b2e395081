/*
 * Serializable direction node with a nullable active flag; a missing projects list decodes as
 * empty.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class DirectionNode(
    val id: String,
    val name: String,
    val isActive: Boolean? = null,
    val projects: List<ProjectNode> = emptyList(),
)
