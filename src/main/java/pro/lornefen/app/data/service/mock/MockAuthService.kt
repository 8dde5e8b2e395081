/*
 * Checks only that the email contains '@' and that the password has at least six characters,
 * throwing a validation error otherwise. On success it waits, then returns the fixed demo session.
 */
package pro.lornefen.app.data.service.mock

import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.auth.AuthSession
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.AuthService

/** Accepts any well-formed credentials and returns a demo session. */
class MockAuthService : AuthService {
    override suspend fun login(email: String, password: String): AuthSession {
        if (!email.contains("@")) throw ApiError.ValidationError("Введите корректный email")
        if (password.length < 6) throw ApiError.ValidationError("Пароль слишком короткий")
        delay(800)
        return MockData.authSession
    }
}
