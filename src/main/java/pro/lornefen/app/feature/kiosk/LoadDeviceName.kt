/*
 * Reads the device name from the container's device identity, running on the caller's dispatcher.
 */
package pro.lornefen.app.feature.kiosk

import pro.lornefen.app.data.di.AppContainer

suspend fun loadDeviceName(container: AppContainer): String =
    container.deviceIdentity.deviceName()
