/*
 * Answers update checks with the fixed MockData.versionInfo after a 300 ms coroutine delay,
 * without contacting a server.
 */
package pro.lornefen.app.data.service.mock

import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.update.AndroidVersionInfo
import pro.lornefen.app.data.service.UpdateService

class MockUpdateService : UpdateService {
    override suspend fun checkVersion(): AndroidVersionInfo {
        delay(300)
        return MockData.versionInfo
    }
}
