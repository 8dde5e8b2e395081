package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.auth.AuthSession
import pro.lornefen.app.data.remote.ApiError

/** Вход по email+паролю. */
interface AuthService { @Throws(ApiError.ValidationError::class) suspend fun login(email: String, password: String): AuthSession }
