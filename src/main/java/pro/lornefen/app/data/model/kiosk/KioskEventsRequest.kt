/*
 * Bundles device identity and app version with a batch of kiosk events for serialization.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable

@Serializable
data class KioskEventsRequest(
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
    val events: List<KioskEventDto>,
)
