package pro.lornefen.app.data.kiosk

import kotlinx.serialization.json.JsonObject

import pro.lornefen.app.data.model.kiosk.StoredEvent

/** Device telemetry as a log of structured events. */
interface TelemetryLog {
    /** Records an event of [type] with optional structured [data]. */
    fun record(type: String, data: JsonObject = JsonObject(emptyMap()))
    /**
     * Events returned here are meant to be confirmed later through markSent, using their ids.
     */
    fun unsent(): List<StoredEvent>
    fun markSent(eventIds: List<String>)
    fun all(): List<StoredEvent>
}
