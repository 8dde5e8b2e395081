package pro.lornefen.app.feature.update

import pro.lornefen.app.core.update.UpdateStatus
import pro.lornefen.app.data.model.update.AndroidVersionInfo

/** UI-состояние проверки обновлений. */
data class UpdateState(
    val checking: Boolean = false,
    val status: UpdateStatus? = null,
    /** Версия, для которой пользователь закрыл опциональный диалог. */
    val dismissedVersionCode: Int? = null,
    val downloading: Boolean = false,
    /** Прогресс скачивания, передаваемый загрузчиком. */
    val progress: Float = 0f,
    val error: String? = null,
) {
    private val available get() = status as? UpdateStatus.Available

    val updateInfo: AndroidVersionInfo? get() = available?.info
    /**
     * False when status is null or not Available.
     */
    val mandatory: Boolean get() = available?.mandatory == true

    /** Обязательное обновление перекрывает всё приложение. */
    val showMandatoryScreen: Boolean get() = mandatory

    /** Опциональный диалог: доступно обновление, не mandatory, версия не закрыта. */
    val showOptionalDialog: Boolean
        get() {
            val info = available ?: return false
            // A dismissal hides the dialog only for that versionCode, so a newer versionCode shows
            // it again.
            return !info.mandatory && dismissedVersionCode != info.info.versionCode
        }
}
