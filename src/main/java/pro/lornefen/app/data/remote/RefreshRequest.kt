/*
 * Serializable request body that carries only a refresh token.
 */
package pro.lornefen.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String
)
