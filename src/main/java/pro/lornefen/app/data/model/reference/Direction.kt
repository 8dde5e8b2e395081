/*
 * Serializable reference record whose required id and name must be present when decoding, while
 * description, sortOrder and isActive fall back to null.
 */
package pro.lornefen.app.data.model.reference

import kotlinx.serialization.Serializable

@Serializable
data class Direction(
    val id: String,
    val name: String,
    val description: String? = null,
    val sortOrder: Int? = null,
    val isActive: Boolean? = null,
)
