/*
 * Models a serializable shifts reply that maps string keys to ShiftDay entries alongside a
 * ShiftSummary.
 */
package pro.lornefen.app.data.model.employee

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to null, an empty calendar or
 * a default summary.
 */
@Serializable
data class ShiftsResponse(
    val role: EmployeeRole? = null,
    val block: String? = null,
    val month: String? = null,
    val calendar: Map<String, ShiftDay> = emptyMap(),
    val summary: ShiftSummary = ShiftSummary(),
)
