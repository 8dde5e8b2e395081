/*
 * Serializable kiosk event record whose data object defaults to an empty JSON object when absent.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class KioskEventDto(
    val eventId: String,
    val type: String,
    val at: String,
    val data: JsonObject = JsonObject(emptyMap()),
)
