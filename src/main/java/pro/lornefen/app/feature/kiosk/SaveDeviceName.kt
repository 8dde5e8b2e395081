/*
 * Stores a device name through the container's device identity, with the write moved onto the IO
 * dispatcher.
 */
package pro.lornefen.app.feature.kiosk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.lornefen.app.data.di.AppContainer

/**
 * The value is stored as given; nothing here trims it.
 */
suspend fun saveDeviceName(container: AppContainer, trimmed: String) = withContext(Dispatchers.IO) {
    container.deviceIdentity.setDeviceName(trimmed)
}
