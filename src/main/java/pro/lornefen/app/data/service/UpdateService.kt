/*
 * Declares a single suspend call that returns Android version info.
 */
package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.update.AndroidVersionInfo

/**
 * Проверка новой версии Android-клиента.
 */
interface UpdateService {
    suspend fun checkVersion(): AndroidVersionInfo
}
