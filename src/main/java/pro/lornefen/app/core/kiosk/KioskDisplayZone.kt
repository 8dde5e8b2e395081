package pro.lornefen.app.core.kiosk

import java.time.ZoneId

import pro.lornefen.app.data.prefs.AppPreferences

/**
 * Таймзона для отображения в режиме киоска — таймзона организации
 * ([AppPreferences.organizationTimezone]).
 *
 * [fallback] — если таймзона организации не задана, пуста или неизвестна платформе.
 */
fun kioskDisplayZone(prefs: AppPreferences, fallback: ZoneId = ZoneId.systemDefault()): ZoneId =
    prefs.organizationTimezone
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: fallback
