/*
 * Validates login input locally and calls the auth API only when both checks pass, returning the
 * session that apiCall yields.
 */
package pro.lornefen.app.data.service.real

import pro.lornefen.app.data.model.auth.AuthSession
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.remote.AuthApi
import pro.lornefen.app.data.remote.LoginRequest
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.AuthService

class RealAuthService(private val api: AuthApi) : AuthService {

    override suspend fun login(email: String, password: String): AuthSession {
        // These checks are minimal: "a@" passes, and a 5-character password is rejected before any
        // network request.
        if (!email.contains("@")) throw ApiError.ValidationError("Введите корректный email")
        if (password.length < 6) throw ApiError.ValidationError("Пароль слишком короткий")
        return apiCall { api.login(LoginRequest(email = email, password = password)) }
    }
}
