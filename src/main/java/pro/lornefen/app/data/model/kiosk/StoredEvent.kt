package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Сохранённое событие. [sent] по умолчанию false. */
@Serializable
data class StoredEvent(
    val eventId: String,
    val type: String,
    val atIso: String,
    val data: JsonObject = JsonObject(emptyMap()),
    val sent: Boolean = false,
)
