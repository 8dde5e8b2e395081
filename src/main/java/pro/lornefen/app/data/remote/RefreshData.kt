/*
 * Serializable holder for an access token, a refresh token and their expiry instant.
 */
package pro.lornefen.app.data.remote

import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class RefreshData(
    val accessToken: String,
    val refreshToken: String,
    @Contextual
    val expiresAt: Instant
)
