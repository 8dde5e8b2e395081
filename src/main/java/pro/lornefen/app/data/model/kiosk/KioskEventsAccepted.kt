/*
 * Serializable record whose accepted count defaults to zero and serverTime to null when absent.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable

@Serializable
data class KioskEventsAccepted(
    val accepted: Int = 0,
    val serverTime: String? = null,
)
