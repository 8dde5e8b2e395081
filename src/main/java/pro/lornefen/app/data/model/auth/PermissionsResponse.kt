/*
 * Models a serializable permissions payload: a list of permission strings plus boolean role and
 * feature flags.
 */
package pro.lornefen.app.data.model.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from decoded input give an empty list or false.
 */
@Serializable
data class PermissionsResponse(
    val permissions: List<String> = emptyList(),
    val isKiosk: Boolean = false,
    val isOwner: Boolean = false,
    val hasIikoIntegration: Boolean = false,
    val hasDashboardRevenue: Boolean = false,
    val payablesEnabled: Boolean = false,
)
