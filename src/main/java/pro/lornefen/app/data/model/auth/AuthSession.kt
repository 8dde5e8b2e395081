package pro.lornefen.app.data.model.auth

import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Authentication session containing tokens and user context.
 */
@Serializable
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    @Contextual
    val expiresAt: Instant,
    val user: Profile,
    val memberships: List<OrgMembership> = emptyList(),
)
