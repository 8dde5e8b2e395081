package pro.lornefen.app.data.model.auth

import kotlinx.serialization.Serializable

/**
 * Компактная запись организации, в которой участвует текущий пользователь.
 *
 * `displayName` — имя пользователя в этой организации.
 */
@Serializable
data class OrgMembership(
    val id: String? = null, // membership id
    val organizationId: String,
    val organizationName: String,
    val organizationSlug: String,
    val timezone: String? = null,
    val currency: String? = null,
    val displayName: String? = null,
    val jobTitle: String? = null,
    val isActive: Boolean = true,
)
