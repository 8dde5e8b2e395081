package pro.lornefen.app.feature.kiosk

import pro.lornefen.app.data.remote.ApiError

/** Исход скана, показываемый полноэкранным оверлеем. */
sealed interface KioskOutcome {
    data class Opened(val name: String?, val role: String?, val time: String, val attendanceId: String) : KioskOutcome
    data class Closed(val name: String?, val time: String, val workedMinutes: Int?, val attendanceId: String) : KioskOutcome
    data class Queued(val time: String) : KioskOutcome
    data class Rejected(val title: String, val hint: String?) : KioskOutcome
    data class Cooldown(val name: String?, val wasOpen: Boolean?, val time: String) : KioskOutcome
}

/**
 * Классифицирует ошибку скана в понятную киоску [ScanFailure].
 *
 * Сначала точный `code` от backend, затем fallback по тексту сообщения.
 *
 * [ApiError.Unauthorized] обрабатывается ДО классификации по code: forcedLogout должен
 * срабатывать всегда, а НЕ маскироваться под другую ошибку.
 */
fun classifyScanFailure(error: Throwable): ScanFailure {
    // Сессия умерла — всегда forcedLogout.
    if (error is ApiError.Unauthorized) {
        return ScanFailure("Киоск разлогинен", "Позовите менеджера", "forced_logout", false, true)
    }
    // Транспорт умер — transient, скан уходит в офлайн-очередь.
    if (error is ApiError.NetworkError) {
        return ScanFailure(
            "Нет связи",
            null,
            "scan_queued_offline",
            true,
        )
    }
    // Сервер ограничил частоту запросов — тоже transient.
    if (error is ApiError.RateLimited) {
        return ScanFailure(
            "Сервер занят",
            null,
            "scan_queued_offline",
            true,
        )
    }
    // Gives the same result as the EMPLOYEE_NOT_FOUND code.
    if (error is ApiError.NotFound) {
        return ScanFailure(
            "Сотрудник не найден",
            "Обратитесь к менеджеру",
            "scan_not_found",
            false,
        )
    }
    // Any error other than ServerError gives an empty code and message. Both classifiers reject
    // these, so the error ends as the generic scan_invalid with no hint.
    val detail = (error as? ApiError.ServerError)?.code.orEmpty()
    val raw = (error as? ApiError.ServerError)?.msg.orEmpty()

    // The exact code is tried before the text, so a recognized code wins even when the message
    // would match another case.
    classifyByCode(detail)?.let { return it }     // точный backend-код
    classifyByText(raw)?.let { return it }        // поддержка текстом

    // 5xx: сервер недоступен — это не плохой пруф, а transient, поэтому в офлайн-очередь.
    if (detail.startsWith("HTTP_5")) {
        // This runs after both classifiers, so a 5xx that carries a known code or message is
        // reported as that failure and is not queued offline.
        return ScanFailure("Сервер не отвечает", null, "scan_queued_offline", true)
    }

    return ScanFailure(
        "Не получилось отметить",
        raw.takeIf { it.isNotBlank() },
        "scan_invalid",
        false,
    )
}

// Классификация по точному коду ошибки от backend.
private fun classifyByCode(code: String): ScanFailure? = when (code) {
    "QR_INVALID" -> ScanFailure("Это не код LorneFen", null, "scan_invalid", false)
    "QR_INVALID_SIGNATURE" -> ScanFailure("Код не распознан", "Откройте QR в приложении LorneFen", "scan_invalid", false)
    "EMPLOYEE_NOT_FOUND" -> ScanFailure("Сотрудник не найден", "Обратитесь к менеджеру", "scan_not_found", false)
    "QR_EXPIRED" -> ScanFailure("Код устарел", "Разблокируйте телефон и покажите заново", "scan_expired", false)
    "QR_OUTSIDE_OFFLINE_WINDOW" ->
        ScanFailure("Отметка устарела", "Слишком долго не было связи — внесите вручную в вебе", "scan_expired", false)
    "NO_OPEN_SHIFT" -> ScanFailure("Смена уже закрыта", null, "scan_no_open_shift", false)
    "NEGATIVE_DURATION" -> ScanFailure("Некорректное время смены", "Проверьте отметку вручную в вебе", "scan_invalid", false)
    "QR_DISABLED" -> ScanFailure(
        "QR-модуль выключен", "Включите его в настройках LorneFen", "scan_invalid", false,
    )
    "SCAN_AGE_EXCEEDED" ->
        ScanFailure("Не сошлось время отметки", "Возможно, сбились часы киоска — проверьте вручную в вебе", "scan_invalid", false)
    else -> null
}

// Fallback по тексту сообщения, когда backend не прислал распознаваемый код.
private fun classifyByText(message: String): ScanFailure? {
    if (message.isBlank()) return null
    return when {
        // Order matters: a message containing both "expired" and "Invalid signature" becomes
        // scan_expired. Only these English checks ignore case; the Russian checks below are
        // case-sensitive.
        message.contains("expired", ignoreCase = true) -> ScanFailure("Код устарел", "Разблокируйте телефон и покажите заново", "scan_expired", false)
        message.contains("Invalid signature", ignoreCase = true) -> ScanFailure("Код не распознан", "Откройте QR в приложении LorneFen", "scan_invalid", false)
        message.contains("Invalid QR payload", ignoreCase = true) -> ScanFailure("Это не код LorneFen", null, "scan_invalid", false)
        "Нет открытой смены" in message -> ScanFailure("Смена уже закрыта", null, "scan_no_open_shift", false)
        "QR-сканер отключён" in message -> ScanFailure(
            "QR-модуль выключен", "Включите его в настройках LorneFen", "scan_invalid", false,
        )
        else -> null
    }
}
