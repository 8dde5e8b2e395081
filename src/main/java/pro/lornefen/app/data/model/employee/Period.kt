/*
 * Serializable pair of start and end dates; both need contextual LocalDate serializers registered
 * at runtime.
 */
package pro.lornefen.app.data.model.employee

import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Period(
    @Contextual val start: LocalDate,
    @Contextual val end: LocalDate
)
