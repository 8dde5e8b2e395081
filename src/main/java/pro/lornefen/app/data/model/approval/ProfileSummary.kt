/*
 * Serializable profile reference; its display label prefers name, then email, then a fixed
 * Unknown.
 */
package pro.lornefen.app.data.model.approval

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSummary(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val image: String? = null
) {
    val displayName: String get() = name ?: email ?: "Unknown"
}
