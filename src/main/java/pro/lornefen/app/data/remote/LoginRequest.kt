package pro.lornefen.app.data.remote

import kotlinx.serialization.Serializable

/** Тело POST /api/auth/mobile/login. */
@Serializable
data class LoginRequest(val email: String, val password: String)
