package pro.lornefen.app.data.remote

/** Типизированные ошибки API. */
sealed class ApiError(message: String? = null) : Exception(message) {
    /**
     * Objects carry fixed messages, while data classes pass server or caller text as the exception
     * message.
     */
    data object Unauthorized : ApiError("Не авторизован")
    data object NotFound     : ApiError("Не найдено")
    data class  ValidationError(val msg: String)        : ApiError(msg)
    data class  ServerError(val msg: String, val code: String) : ApiError(msg)
    data object NetworkError : ApiError("Нет соединения")
    data object DecodingError: ApiError("Ошибка данных")
    data class  RateLimited(val msg: String) : ApiError(msg)
}
