/*
 * Runs suspend calls that return an ApiResponse envelope and turns every HTTP, I/O or
 * unsuccessful-response failure into an ApiError. Both runners catch HttpException and IOException
 * around the block and then check the success flag. apiCall also rejects null data and returns the
 * unwrapped value. apiCallNoData returns nothing. mapHttpError handles status codes other than 401
 * and 404 by reading the server's own error envelope from the response body.
 */
package pro.lornefen.app.data.remote

import java.io.IOException
import kotlinx.serialization.json.JsonElement
import pro.lornefen.app.data.model.common.ApiResponse
import pro.lornefen.app.serialization.lorneFenJson
import retrofit2.HttpException

/**
 * Выполняет API-вызов и извлекает [ApiResponse.data].
 *
 * Бросает [ApiError] при ошибке HTTP, сети или неуспешном ответе сервера.
 */
suspend fun <T> apiCall(block: suspend () -> ApiResponse<T>): T {
    val response = try {
        block()
    } catch (e: HttpException) {
        throw mapHttpError(e)
    } catch (e: IOException) {
        throw ApiError.NetworkError
    }

    // A success flag with null data is also thrown as ServerError, so apiCall never returns null.
    if (!response.success || response.data == null) {
        throw ApiError.ServerError(
            msg  = response.error ?: "Неизвестная ошибка",
            code = response.code  ?: "UNKNOWN"
        )
    }
    return response.data!!
}

/**
 * Выполняет API-вызов для операций, не возвращающих данных.
 */
suspend fun apiCallNoData(block: suspend () -> ApiResponse<JsonElement>) {
    val response = try {
        block()
    } catch (e: HttpException) {
        throw mapHttpError(e)
    } catch (e: IOException) {
        throw ApiError.NetworkError
    }

    // Only the flag is checked, so a null or missing data field still counts as success.
    if (!response.success) {
        throw ApiError.ServerError(
            msg  = response.error ?: "Неизвестная ошибка",
            code = response.code  ?: "UNKNOWN"
        )
    }
}

fun mapHttpError(e: HttpException): ApiError {
    val code = e.code()
    return when {
        code == 401 -> ApiError.Unauthorized
        code == 404 -> ApiError.NotFound
        else -> {
            // Пробуем распарсить тело ошибки
            val body = runCatching {
                val raw = e.response()?.errorBody()?.string()
                raw?.let {
                    lorneFenJson.decodeFromString<ApiResponse<JsonElement>>(it)
                }
            }.getOrNull()
            // Blank or missing fields fall back to the HTTP status message and a code built from
            // the status, e.g. 500 gives "HTTP_500".
            val msg  = body?.error?.takeIf { it.isNotBlank() } ?: e.message()
            val errCode = body?.code?.takeIf { it.isNotBlank() } ?: "HTTP_${code}"
            // For 429 the parsed error code is dropped and only the message is kept.
            if (code == 429) ApiError.RateLimited(msg)
            else ApiError.ServerError(msg, errCode)
        }
    }
}
