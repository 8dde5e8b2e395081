/*
 * Serializable tree holding directions with their projects, plus unassigned projects; absent lists
 * decode as empty.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class DirectionsTreeResponse(
    val directions: List<DirectionNode> = emptyList(),
    val unassignedProjects: List<ProjectNode> = emptyList(),
)
