/*
 * Serializable reference record requiring id, code and name, while directionId and isActive become
 * null when decoded input omits them.
 */
package pro.lornefen.app.data.model.reference

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String,
    val code: String,
    val name: String,
    val directionId: String? = null,
    val isActive: Boolean? = null,
)
